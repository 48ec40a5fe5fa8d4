/*
 * Loads an Intel HEX image into a 128 KiB mirror of MCU flash and then hands it out in
 * address-tagged chunks for programming. LoadHexFile fills the mirror with 0xFF, the erased-flash
 * value, and lets a Parser write each data record at its address minus the flash base 0x08000000.
 * getDataPack then moves a static cursor forward from the end of the 16 KiB boot region, skipping
 * erased words, and returns one frame per call until nothing is left. The mirror and cursor are
 * static and shared by all callers, so the image must be loaded before reading, and hexReset
 * restarts reading at the application start.
 */
package com.alvavia.purifylcd.util;

import com.alvavia.purifylcd.intelhex.DataListener;
import com.alvavia.purifylcd.intelhex.IntelHexException;
import com.alvavia.purifylcd.intelhex.Parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class HexDecode {

	private static final String TAG = HexDecode.class.getSimpleName();

	static final int MCU_FLASH_SIZE = 0x20000;
	static final int MCU_BOOT_REGION_SIZE = 16 * 1024;

    /**
     * Index 0 stands for flash address 0x08000000; bytes that no record writes stay 0xFF.
     */
    public static byte[] memoryMirror = new byte[MCU_FLASH_SIZE];

    /**
     * A frame together with the count of its valid bytes; in the final frame programData can be
     * longer than that count.
     */
    public static class DataObject{
        public DataObject(byte[] programData, byte dataPack) {
            this.programData = programData;
            this.dataPack = dataPack;
        }


        private byte programData[];
        private byte dataPack;

        public byte[] getProgramData() {
            return programData;
        }

        public byte getDataPack() {
            return dataPack;
        }
    }


	static final int MCU_FLASH_BASE_ADDRESS = 0x08000000;
	public static final int MCU_FLASH_BOOTLOADER_START_ADDRESS = MCU_FLASH_BASE_ADDRESS;
	static final int MCU_FLASH_BOOTLOADER_END_ADDRESS = MCU_FLASH_BASE_ADDRESS + MCU_BOOT_REGION_SIZE - 1;
	public static final int MCU_FLASH_APPLICATION_START_ADDRESS = MCU_FLASH_BASE_ADDRESS + MCU_BOOT_REGION_SIZE;
	public static final int MCU_FLASH_MAX_ADDRESS = MCU_FLASH_BASE_ADDRESS + MCU_FLASH_SIZE -1;

	static final int MCU_FLASH_APPLICATION_END_ADDRESS  = MCU_FLASH_BASE_ADDRESS + MCU_FLASH_SIZE - 1;

    static final int MCU_FLASH_PAGE_SIZE = 1024;

    /**
     * Offset into memoryMirror of the next byte to send; it starts past the boot region, so
     * bootloader bytes are never sent.
     */
    static int sCurrentReadAddress = MCU_BOOT_REGION_SIZE;

    public static void hexReset(){

        sCurrentReadAddress = MCU_BOOT_REGION_SIZE;

    }


    /**
     * Builds the next frame: byte 0 is the number of 4-byte words, bytes 1 to 4 hold the absolute
     * address least significant byte first, and the data follows. With the cursor at 0x4000 and a
     * pack of 64, address 0x08004000 gives bytes 00 40 00 08, byte 0 is 16 and the returned length
     * is 69.
     */
    public static DataObject getDataPack(byte dataPack){

        byte[] programData = new byte[dataPack + 5];

        boolean notEmptyData = false;

        // Skips whole words that are all 0xFF, since erased flash needs no writing; the cursor
        // moves with the loop, so it stops on the first word that holds data.
        for (int i = sCurrentReadAddress; i < (MCU_FLASH_SIZE -1); i += 4) {

            if(memoryMirror[i] != (byte)0xFF || memoryMirror[i+1] != (byte)0xFF || memoryMirror[i+2] != (byte)0xFF || memoryMirror[i+3] != (byte)0xFF){
                notEmptyData = true;
                break;
            }

            sCurrentReadAddress+= 4;

        }


        // Nothing is left to write, so the cursor rewinds for the next run and a length of 0xFF
        // marks the end for the caller.
        if(!notEmptyData){
            sCurrentReadAddress = MCU_BOOT_REGION_SIZE;

            return new DataObject(programData,  (byte)0xFF);
        }

        // Final frame, used when a full pack would run past the last flash byte; it sends only
        // what remains up to the end of the mirror. The word count is computed from one byte more
        // than the copy length: with the cursor at 0x1FFC0 it reports 65 / 4 = 16 words and copies
        // 64 bytes.
        if(sCurrentReadAddress+dataPack >(MCU_FLASH_SIZE -1)) {

            int real_write_address = MCU_FLASH_BASE_ADDRESS + sCurrentReadAddress;

            programData[0] = (byte) ((MCU_FLASH_SIZE - sCurrentReadAddress + 1) / 4);

            programData[1] = (byte) (real_write_address);
            programData[2] = (byte) (real_write_address >> 8);
            programData[3] = (byte) (real_write_address >> 16);
            programData[4] = (byte) (real_write_address >> 24);

            int dataLength = MCU_FLASH_SIZE - sCurrentReadAddress + 1;

            int leftData = memoryMirror.length - sCurrentReadAddress;

            if (dataLength > leftData) {
                dataLength = leftData;
            }

            System.arraycopy(memoryMirror, sCurrentReadAddress, programData, 5, dataLength);

            sCurrentReadAddress += dataLength;

            return new DataObject(programData, (byte) (dataLength + 5));

        }

        int realWriteAddress = MCU_FLASH_BASE_ADDRESS + sCurrentReadAddress;

        programData[0] = (byte)(dataPack / 4);

        programData[1] = (byte)(realWriteAddress);
        programData[2] = (byte)(realWriteAddress >> 8);
        programData[3] = (byte)(realWriteAddress >> 16);
        programData[4] = (byte)(realWriteAddress >> 24);

        System.arraycopy(memoryMirror, sCurrentReadAddress, programData, 5, dataPack);

        sCurrentReadAddress+= dataPack;

        return new DataObject(programData,(byte)(dataPack+5));
    }



	/**
	 * Opens the file and delegates to the stream version, closing the stream afterwards; a missing
	 * file is reported through onError and nothing is loaded.
	 */
	public void LoadHexFile(File file, final DataListener dataListener) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException ex) {

            ex.printStackTrace();
            dataListener.onError(ex.getMessage());

            return;
		}

        LoadHexFile(in, dataListener);
        try {
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
	}


	/**
	 * Resets the whole mirror to 0xFF first, so data from an earlier load never carries over; the
	 * parser reports records, end of file and errors to a wrapping listener that passes them on to
	 * the caller's listener.
	 */
	public void LoadHexFile(InputStream is, final DataListener dataListener)
	{
		if (is == null) {
			dataListener.onError("HEX Stream null");
			return;
		}

		try
		{
			for(int i=0;i<memoryMirror.length;i++)
			{
				memoryMirror[i] = (byte)0xFF;
			}

			Parser hexParser = new Parser(is);
			hexParser.setDataListener(new DataListener() {
				@Override
				public void data(long address, byte[] data) {

				    // Records carry absolute addresses; a record that starts below the flash base
				    // or ends past the mirror is reported as an error and not copied.
				    long offset = address - MCU_FLASH_BASE_ADDRESS;

				    if (data == null || offset < 0 || offset + data.length > memoryMirror.length) {
				        dataListener.onError("HEX record outside flash range");
				        return;
				    }

				    for(int i=0;i<16;i+=4) {
                        System.arraycopy(data, 0, memoryMirror, (int) offset, data.length);
                    }

                }

				@Override
				public void eof() {
                    dataListener.eof();
				}

				@Override
				public void onError(String msg) {
                    dataListener.onError(msg);
                }
			});
            hexParser.parse();
		}
		catch (IntelHexException | IOException ex)
		{
            // Parse and read failures reach the caller as onError with the exception message.
            ex.printStackTrace();
            dataListener.onError(ex.getMessage());
		}
	}

}
