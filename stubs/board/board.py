#!/usr/bin/env python3
"""Stand-in for the purifier's STM board (its application firmware and its bootloader) on the
serial port /dev/ttyMT2, for UsbCommandFacade. A plain stand-in written for this project.

socat makes a pty pair: the app's end is linked at PORT (default /dev/ttyMT2, needs root), this
program holds the other end and speaks the board's side of the framed protocol:
frame = 7E 01 ctr len cmd data.. crcLo crcHi (len = whole frame, CRC-CCITT 0x1021 init 0xFFFF).

Application: 1 sync, 2 version (reply cmd 1), 6 set register, 7 get register (reply cmd 2),
8/9/10 reset settings/statistics/filter, 12 end, 3 reset into the bootloader, 4 reset.
Each frame is followed by a flow release (cmd 5), except the resets (the board restarts).
Bootloader: 0xFE ping (pong), 0xFD erase (ack), 0xFC write [words, addr LE32, data] (ack or
0xFC error), 0xFB end (the written image is checked against the known images in res/raw, ack or
error), others ignored; then reset (cmd 4) starts the application on the version of that image.

Usage: board.py [--port P] [--version MAJ.MIN] [--mode app|test|bootloader|recovery] [--light]
                [--values FILE] [--control FILE] [--images DIR]
Sensor values: lines KEY=VALUE in the values file (re-read when it changes) or typed
"set KEY VALUE"; keys: dust (ug/m3), co2, co, voc, temperature (C), humidity (%), lux, rpm.
Typed commands (stdin, or lines appended to the control file; without one it stops when stdin
closes): set KEY VALUE, button short|long|longlong|press|release, proximity on|off,
error MODULE CODE, jam, reboot,
quiet on|off (answer nothing), hold on|off (no flow release), raw HEX, badcrc REG VALUE, state, quit.
Output lines: SET reg value, CMD n, IRQ bits, HELD cmd, BL ..., FLASHED maj.min, ERROR text.
"""
import argparse
import glob
import os
import re
import select
import subprocess
import sys
import threading
import time

APP_START = 0x08004000
FLASH_END = 0x08020000


def crc_ccitt(data):
    w = 0xFFFF
    for b in data:
        w ^= b << 8
        for _ in range(8):
            w = ((w << 1) ^ 0x1021) if w & 0x8000 else (w << 1)
            w &= 0xFFFF
    return w


def read_hex(path):
    """Data bytes of an Intel HEX file, by absolute address."""
    mem, base = {}, 0
    with open(path) as f:
        for line in f:
            line = line.strip()
            if not line.startswith(':'):
                continue
            rec = bytes.fromhex(line[1:])
            n, addr, typ = rec[0], (rec[1] << 8) | rec[2], rec[3]
            data = rec[4:4 + n]
            if typ == 0:
                for i, b in enumerate(data):
                    mem[base + addr + i] = b
            elif typ == 2:
                base = int.from_bytes(data, 'big') << 4
            elif typ == 4:
                base = int.from_bytes(data, 'big') << 16
            elif typ == 1:
                break
    return mem


class Board:
    # register sizes in bytes, as the facade decodes them
    SIZES = {0: 4, 1: 2, 2: 8, 3: 1, 5: 1, 7: 4, 25: 1, 27: 1, 28: 4, 29: 1, 30: 1,
             35: 4, 36: 4, 37: 4, 38: 4, 39: 1, 44: 1, 45: 1}

    def __init__(self, args):
        self.args = args
        self.lock = threading.Lock()
        self.ctr = 0
        self.quiet = False
        self.hold = False
        self.maj, self.min = [int(x) for x in args.version.split('.')]
        self.light = args.light
        self.mode = args.mode          # app, test, bootloader, recovery
        self.bl_state = {'recovery': 0xAA}.get(args.mode, 0x00)
        self.image = {}
        self.image_ok = None
        self.images = {}               # (maj, min) -> data of the bundled images
        for path in glob.glob(os.path.join(args.images, '*.hex')):
            m = re.match(r'(?:pfa|fr)_(\d+)_(\d+)_(\d+)\.hex$', os.path.basename(path))
            if m:
                self.images[(int(m.group(2)), int(m.group(3)))] = read_hex(path)
        self.values = {'dust': 8.0, 'co2': 450, 'co': 1, 'voc': 120, 'temperature': 23.5,
                       'humidity': 47.0, 'lux': 200, 'rpm': 0}
        self.values_mtime = None
        self.regs = {4: 0, 5: 0xFF, 8: 100, 11: 1000, 14: 1000, 16: 1000, 29: 4, 3: 0,
                     35: 3600, 36: 1800, 37: 120, 38: 40, 45: 0}
        self.status = 0
        self.error = (0, 0)
        self.proximity = 0
        self.button = 0
        self.start = time.time()

    # ---- output ----
    def log(self, *parts):
        print(' '.join(str(p) for p in parts), flush=True)

    def frame(self, cmd, data=b''):
        self.ctr = (self.ctr + 1) & 0xFF
        body = bytes([0x7E, 0x01, self.ctr, len(data) + 7, cmd & 0xFF]) + bytes(data)
        c = crc_ccitt(body)
        return body + bytes([c & 0xFF, c >> 8])

    def send(self, cmd, data=b''):
        self.write(self.frame(cmd, data))

    def write(self, raw):
        with self.lock:
            os.write(self.fd, raw)

    # ---- values ----
    def reload_values(self):
        path = self.args.values
        if not path or not os.path.exists(path):
            return
        mtime = os.stat(path).st_mtime_ns
        if mtime == self.values_mtime:
            return
        self.values_mtime = mtime
        with open(path) as f:
            for line in f:
                if '=' in line:
                    k, v = line.split('=', 1)
                    self.set_value(k.strip(), v.strip())

    def set_value(self, key, value):
        if key in self.values:
            self.values[key] = float(value)

    def reg_value(self, reg):
        v = self.values
        if reg == 0:
            return self.status
        if reg == 1:
            return (self.error[0] << 8) | self.error[1]
        if reg == 2:
            up = int(time.time() - self.start)
            return ((up // 3600) << 32) | (((up // 60) % 60) << 24) | ((up % 60) << 16)
        if reg == 6:
            return int(v['rpm']) if v['rpm'] else self.regs.get(3, 0) * 30
        if reg == 7:
            return int(round(v['dust'] * 100))
        if reg == 9:
            return int(round(v['temperature'] * 100)) + 4000
        if reg == 10:
            return int(round(v['humidity'] * 100))
        if reg == 13:
            return int(v['co'])
        if reg in (12, 15, 20):
            return 0                   # sensors warmed up
        if reg in (17, 18, 19):
            return int(v['voc'])
        if reg in (22, 23, 24):
            return int(v['co2'])
        if reg == 25:
            return self.proximity
        if reg == 26:
            return int(v['lux'])
        if reg == 30:
            return self.button
        if reg == 36:
            return self.regs.get(36, 0)
        return self.regs.get(reg, 0)

    # ---- frames from the app ----
    def on_frame(self, cmd, data):
        if self.quiet:
            return
        if self.hold:
            self.log('HELD', cmd)
        if self.mode in ('bootloader', 'recovery'):
            flow = self.on_boot_frame(cmd, data)
        else:
            flow = self.on_app_frame(cmd, data)
        if flow and not self.hold:
            self.send(5)

    def version_reply(self):
        if self.mode in ('bootloader', 'recovery'):
            return bytes([1, 1, 1, 1, self.maj, self.min, self.bl_state])
        co_hw = 0x0D if self.light else 0x01
        return bytes([1, 3 if self.mode == 'test' else 2, 1, self.maj, self.min, co_hw, 2, 1, 5, 1])

    def on_app_frame(self, cmd, data):
        if cmd == 1:
            self.log('CMD 1 sync')
        elif cmd == 2:
            self.send(1, self.version_reply())
        elif cmd == 6 and len(data) >= 2:
            reg, value = data[0], int.from_bytes(data[1:], 'big')
            self.regs[reg] = value
            self.log('SET', reg, value)
        elif cmd == 7 and len(data) == 1:
            reg = data[0]
            self.reload_values()
            size = self.SIZES.get(reg, 2)
            self.send(2, bytes([reg]) + (self.reg_value(reg) & ((1 << (8 * size)) - 1)).to_bytes(size, 'big'))
            if reg == 0:
                self.status = 0
                self.send(7)           # IRQ released once the status is read
            elif reg == 1:
                self.error = (0, 0)
        elif cmd == 3:
            self.log('CMD 3 reset to bootloader')
            self.mode, self.bl_state = 'bootloader', 0x00
            return False
        elif cmd == 4:
            self.log('CMD 4 reset')
            return False
        else:
            if cmd == 9:
                for r in (35, 37, 38):
                    self.regs[r] = 0
            elif cmd == 10:
                self.regs[36] = 0
            self.log('CMD', cmd)
        return True

    def on_boot_frame(self, cmd, data):
        if cmd == 1:
            self.log('CMD 1 sync')
        elif cmd == 2:
            self.send(1, self.version_reply())
        elif cmd == 0xFE:
            self.send(0xFE)
        elif cmd == 0xFD:
            self.image, self.image_ok = {}, None
            self.bl_state = 0xFF
            self.log('BL erase')
            self.send(0xFD)
        elif cmd == 0xFC:
            code = self.write_chunk(data)
            self.send(0xFC, bytes([code])) if code else self.send(0xFD)
        elif cmd == 0xFB:
            self.image_ok = next((v for v, img in self.images.items()
                                  if {a: b for a, b in img.items() if a >= APP_START and b != 0xFF} == self.image), None)
            if self.image_ok:
                self.bl_state = 0x00
                self.log('BL image ok', '%d.%d' % self.image_ok)
                self.send(0xFD)
            else:
                self.bl_state = 0x0F
                self.log('ERROR image does not match a known image')
                self.send(0xFC, bytes([5]))
        elif cmd == 4:
            if self.bl_state == 0x00:
                if self.image_ok:
                    self.maj, self.min = self.image_ok
                    self.log('FLASHED %d.%d' % self.image_ok)
                self.mode = 'app'
            return False
        return True                    # other commands are ignored in the bootloader

    def write_chunk(self, data):
        if len(data) < 5:
            return 5
        words, addr = data[0], int.from_bytes(data[1:5], 'little')
        payload = data[5:]
        if addr % 4:
            return 1
        if addr < APP_START:
            return 3
        if addr + len(payload) > FLASH_END:
            return 2
        if len(payload) != words * 4:
            return 5
        for i, b in enumerate(payload):
            if b != 0xFF:
                self.image[addr + i] = b
        return 0

    # ---- typed commands ----
    def command(self, line):
        p = line.split()
        if not p:
            return
        c = p[0]
        if c == 'set' and len(p) == 3:
            self.set_value(p[1], p[2])
        elif c == 'button' and len(p) == 2:
            bits = {'short': 0x02, 'long': 0x04, 'longlong': 0x08}.get(p[1])
            if bits is None:
                self.button = 1 if p[1] == 'press' else 0
                bits = 0x80
            self.irq(bits)
        elif c == 'proximity' and len(p) == 2:
            self.proximity = 1 if p[1] == 'on' else 0
            self.irq(0x10)
        elif c == 'error' and len(p) == 3:
            self.error = (int(p[1]), int(p[2]))
            self.irq(0x01)
        elif c == 'jam':
            self.error = (10, 2)
            self.irq(0x01)
        elif c == 'reboot':
            self.send(8)
        elif c in ('quiet', 'hold') and len(p) == 2:
            setattr(self, c, p[1] == 'on')
        elif c == 'raw':
            self.write(bytes.fromhex(''.join(p[1:])))
        elif c == 'badcrc' and len(p) == 3:
            f = bytearray(self.frame(2, bytes([int(p[1])]) + int(p[2]).to_bytes(2, 'big')))
            f[-1] ^= 0xFF
            self.write(bytes(f))
        elif c == 'state':
            self.log('STATE', self.mode, '%d.%d' % (self.maj, self.min), self.values, self.regs)
        elif c == 'quit':
            self.socat.terminate()
            os._exit(0)

    def irq(self, bits):
        self.status |= bits
        self.log('IRQ', hex(bits))
        self.send(6)

    # ---- loops ----
    def serial_loop(self):
        buf = bytearray()
        while True:
            try:
                chunk = os.read(self.fd, 256)
            except OSError:
                time.sleep(0.05)
                continue
            buf += chunk
            while True:
                start = buf.find(0x7E)
                if start < 0:
                    buf.clear()
                    break
                del buf[:start]
                if len(buf) < 5:
                    break
                n = buf[3]
                if buf[1] != 0x01 or n < 7:
                    del buf[:1]
                    continue
                if len(buf) < n:
                    break
                f, buf = bytes(buf[:n]), buf[n:]
                if crc_ccitt(f[:-2]) == (f[-2] | (f[-1] << 8)):
                    self.on_frame(f[4], f[5:-2])
                else:
                    self.log('ERROR crc')

    def control_loop(self, path):
        open(path, 'a').close()
        with open(path) as f:
            f.seek(0, 2)
            while True:
                line = f.readline()
                if line:
                    self.command(line.strip())
                else:
                    time.sleep(0.1)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser()
    ap.add_argument('--port', default='/dev/ttyMT2')
    ap.add_argument('--version', default='1.20')
    ap.add_argument('--mode', default='app', choices=['app', 'test', 'bootloader', 'recovery'])
    ap.add_argument('--light', action='store_true')
    ap.add_argument('--values')
    ap.add_argument('--control')
    ap.add_argument('--images', default=os.path.join(here, '..', '..', 'res', 'raw'))
    args = ap.parse_args()
    board = Board(args)

    link = '/tmp/board-%d' % os.getpid()
    socat = board.socat = subprocess.Popen(['socat', 'pty,raw,echo=0,link=' + args.port, 'pty,raw,echo=0,link=' + link])
    for _ in range(100):
        if os.path.exists(link) and os.path.exists(args.port):
            break
        time.sleep(0.05)
    board.fd = os.open(link, os.O_RDWR | os.O_NOCTTY)
    threading.Thread(target=board.serial_loop, daemon=True).start()
    if args.control:
        threading.Thread(target=board.control_loop, args=(args.control,), daemon=True).start()
    board.log('BOARD READY', args.port, args.mode, args.version)
    try:
        for line in sys.stdin:
            board.command(line.strip())
        while args.control:            # stdin closed: with a control file it keeps serving
            time.sleep(3600)
    except KeyboardInterrupt:
        pass
    finally:
        socat.terminate()


if __name__ == '__main__':
    import signal
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    main()
