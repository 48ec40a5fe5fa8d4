/*
 * Turns the latest sensor readings into per-sensor severity points, progress-bar positions and an
 * overall Status that picks screen and LED colours. Readings come in through the set methods, each
 * filtered by a hysteresis threshold from PurifyApp, and the last accepted reading per sensor is
 * stored; every status and percent getter reads only those stored readings, so values must be set
 * before they are queried. Severity points run from 0 (best) to 4 (worst) through threshold
 * cascades, and getStatus and getLedStatus map the chosen points onto a Status constant. For one
 * minute after UsbCommandFacade.sLastTimeOffSet, the cooldown check forces the displayed colours
 * to green.
 */
package com.alvavia.purifylcd.util;

import com.alvavia.models.api.events.Co2Value;
import com.alvavia.models.api.events.CoValue;
import com.alvavia.models.api.events.DustValue;
import com.alvavia.models.api.events.HumidityValue;
import com.alvavia.models.api.events.TemperatureValue;
import com.alvavia.models.api.events.VocValue;
import com.alvavia.models.api.requests.MainSensorRequest;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.db.models.MainSensor;
import com.alvavia.purifylcd.facade.UsbCommandFacade;
import com.alvavia.purifylcd.logger.Logger;

public class AirQualityCalculator {

	/**
	 * Severity points reach 4 at most, so dividing by 5 keeps getLedStatus's relation value
	 * between 0 and 0.8.
	 */
	public final int MAX_VALUE = 5;

	/**
	 * Severity levels, each pairing a screen colour with an LED colour resource; UNKNOWN reuses
	 * the excellent colours, so missing data shows green.
	 */
	public enum Status {

		UNKNOWN(R.color.shamrock_green, R.color.led_excellent),
		POOR(R.color.orange_red, R.color.led_poor),
		INFERIOR(R.color.mango, R.color.led_inferior),
		FAIR(R.color.light_yellow, R.color.led_fair),
		GOOD(R.color.cerulean, R.color.led_good),
		EXCELLENT(R.color.shamrock_green, R.color.led_excellent);

		private int color;

		private int ledColor;

		Status(int color, int ledColor) { this.color = color; this.ledColor = ledColor; }

		/**
		 * While the off cooldown is running, every level reports the green screen colour instead
		 * of its own, and getLedColor below does the same for the LED.
		 */
		public int getColor() {
			if(AirQualityCalculator.isOffCoolDownActive())
				return R.color.shamrock_green;
			else
				return color;
		}

		public int getLedColor() {
			if(AirQualityCalculator.isOffCoolDownActive())
				return R.color.led_excellent;
			else
				return ledColor;

		}

		/**
		 * An enum constant is a single instance, so this value is shared by every holder of the
		 * constant; whichever setValue ran last decides what getRelationValue and getPercent
		 * return.
		 */
		double value;

		public double getRelationValue(){
			return value;
		}
		/**
		 * Inverts the relation: a value of 0.6 gives 100 - 60 = 40, so a worse level yields a
		 * lower percentage.
		 */
		public int getPercent(){
			return 100 - (int)(value * (double)100);
		}

		/**
		 * Clamps the value to the range 0.06 to 1 before storing it, so getPercent stays between 0
		 * and 94; returning this lets a caller pick a level and set its value in one expression.
		 */
		public Status setValue(double value){
			if(value > 1){
				value = 1;
			}else if(value < 0.06){
				value = 0.06;
			}

			this.value = value;
			return this;
		}


	}


	/**
	 * Width of one severity band on the progress scale; five bands of 20 cover 0 to 100.
	 */
	private static final int PROGRESS_UI_SIZE = 20;


	/**
	 * Last accepted reading for each sensor; it stays null until the first reading arrives, and
	 * the getters treat null as no data.
	 */
	private TemperatureValue tempValuePrevious;

	private Co2Value co2Previous;
	private CoValue coPrevious;

	public DustValue dustValuePrevious;

	private HumidityValue humidityValuePrevious;
	private VocValue vocValuePrevious;


	public AirQualityCalculator() {
	}


	/**
	 * A new reading replaces the stored one only when the two differ by more than the sensor's
	 * PurifyApp hysteresis, so small jitter does not flip the status; the first reading is always
	 * kept. The comparison is against the stored reading, so slow drift is taken once it adds up
	 * past the threshold. The setters below follow the same rule.
	 */
	public void setCo2(Co2Value co2){
		if(co2Previous == null || Math.abs(co2Previous.getV() - co2.getV()) > PurifyApp.HYSTERESIS_CO2) {
			this.co2Previous = co2;
		}
	}


	public void setCo(CoValue co){
		if(coPrevious == null || Math.abs(coPrevious.getV() - co.getV()) > PurifyApp.HYSTERESIS_CO) {
			this.coPrevious = co;
		}
	}


	/**
	 * Also logs the old and new value each time a stored dust reading is replaced.
	 */
	public void setDustValue(DustValue dustValue){

		if(dustValuePrevious == null || Math.abs(dustValuePrevious.getV() - dustValue.getV()) > PurifyApp.HYSTERESIS_DUST) {

			if (dustValuePrevious != null) {
				Logger.LogMsg("WAS - " + dustValuePrevious.getV() + " IS - " + dustValue.getV());
			}

			dustValuePrevious = dustValue;
		}
	}


	public void setTempValue(TemperatureValue tempValue) {
		if(tempValuePrevious == null || Math.abs(tempValuePrevious.getV() - tempValue.getV()) > PurifyApp.HYSTERESIS_TEMP) {
			this.tempValuePrevious = tempValue;
		}
	}


	public void setHumidityValue(HumidityValue humidityValue){
		if(humidityValuePrevious == null || Math.abs(humidityValuePrevious.getV() - humidityValue.getV()) > PurifyApp.HYSTERESIS_HUMID) {
			this.humidityValuePrevious = humidityValue;
		}
	}


	public void setVocValue(VocValue vocValue){
		if(vocValuePrevious == null || Math.abs(vocValuePrevious.getV() - vocValue.getV()) > PurifyApp.HYSTERESIS_VOC) {
			this.vocValuePrevious = vocValue;
		}
	}


	/**
	 * Walks the thresholds from the highest down, so the first one exceeded decides: above
	 * CO2_DANGEROUS gives 4, and at or below CO2_BASE gives 0, as does having no reading.
	 */
	public int getCo2Status(){

		int statusPoints = 0;

		if (co2Previous != null) {

			if (co2Previous.getV() > PurifyApp.CO2_DANGEROUS) {
				statusPoints = 4;
			}
			else if (co2Previous.getV() > PurifyApp.CO2_ACCEPTABLE) {
				statusPoints = 3;
			}
			else if (co2Previous.getV() > PurifyApp.CO2_HEALTHY) {
				statusPoints = 2;
			}
			else if (co2Previous.getV() > PurifyApp.CO2_BASE) {
				statusPoints = 1;
			}

		}

		return statusPoints;
	}


	public int getCoStatus(){

		int statusPoints = 0;

		if (coPrevious != null) {

			if (coPrevious.getV() > PurifyApp.CO_UNHEALTHY) {
				statusPoints = 4;
			}
			else if (coPrevious.getV() > PurifyApp.CO_MARGINAL) {
				statusPoints = 3;
			}
			else if (coPrevious.getV() > PurifyApp.CO_ACCEPTABLE) {
				statusPoints = 2;
			}
			else if (coPrevious.getV() > PurifyApp.CO_GOOD) {
				statusPoints = 1;
			}

		}

		return statusPoints;
	}

	/**
	 * Scores temperature on both sides of a comfort band, with the raw reading taken as
	 * hundredths, so 2150 is read as 21.5. Above TEMP_EXCELLENT the points climb from 1 to 4 as
	 * each upper limit is passed; between TEMP_GOOD_MIN and TEMP_EXCELLENT they are 0; colder
	 * values go straight to 2, then 3, and 4 at or below TEMP_POOR_MIN.
	 */
	public int getTempStatus(){

		int statusPoints = 0;

		if (tempValuePrevious != null) {

			double temp = (double) tempValuePrevious.getV() / 100.0;

			if (temp > PurifyApp.TEMP_INFERIOR_MAX) {
				statusPoints = 4;
			}
			else if (temp > PurifyApp.TEMP_FAIR_MAX) {
				statusPoints = 3;
			}
			else if (temp > PurifyApp.TEMP_GOOD_MAX) {
				statusPoints = 2;
			}
			else if (temp > PurifyApp.TEMP_EXCELLENT) {
				statusPoints = 1;
			}
			else if (temp > PurifyApp.TEMP_GOOD_MIN) {
				statusPoints = 0;
			}
			else if (temp > PurifyApp.TEMP_FAIR_MIN) {
				statusPoints = 2;
			}
			else if (temp > PurifyApp.TEMP_POOR_MIN) {
				statusPoints = 3;
			}
			else {
				statusPoints = 4;
			}


		}

		return statusPoints;
	}

	/**
	 * Same two-sided banding as getTempStatus, with the reading also divided by 100 before it is
	 * compared against the HUMID thresholds.
	 */
	public int getHumidStatus(){

		int statusPoints = 0;

		if (humidityValuePrevious != null) {
			double humidity = (double)humidityValuePrevious.getV() /100.0;

					if (humidity > PurifyApp.HUMID_INFERIOR_MAX) {
						statusPoints = 4;
					}
					else if (humidity > PurifyApp.HUMID_FAIR_MAX) {
						statusPoints = 3;
					}
					else if (humidity > PurifyApp.HUMID_GOOD_MAX) {
						statusPoints = 2;
					}
					else if (humidity > PurifyApp.HUMID_EXCELLENT) {
						statusPoints = 1;
					}
					else if (humidity > PurifyApp.HUMID_GOOD_MIN) {
						statusPoints = 0;
					}
					else if (humidity > PurifyApp.HUMID_FAIR_MIN) {
						statusPoints = 2;
					}
					else if (humidity > PurifyApp.HUMID_POOR_MIN) {
						statusPoints = 3;
					}
					else{
						statusPoints = 4;
					}

		}

		return statusPoints;
	}

	/**
	 * Dust is scaled by 1/100 before comparison, while CO2, CO and VOC readings are compared raw.
	 */
	public int getDustStatus(){

		int statusPoints = 0;

		if (dustValuePrevious != null) {

			double dust = (double)dustValuePrevious.getV() / 100.0;

			if (dust > PurifyApp.DUST_HIGH_POLLUTION) {
				statusPoints = 4;
			}
			else if (dust > PurifyApp.DUST_MODERATE_POLLUTION) {
				statusPoints = 3;
			}
			else if (dust > PurifyApp.DUST_LIGHT_POLLUTION) {
				statusPoints = 2;
			}
			else if (dust > PurifyApp.DUST_NO_POLLUTION) {
				statusPoints = 1;
			}

		}

		return statusPoints;
	}

	public int getVocStatus(){

		int statusPoints = 0;

		if (vocValuePrevious != null) {

			if (vocValuePrevious.getV() > PurifyApp.VOC_MARGINAL) {
				statusPoints = 4;
			}
			else if (vocValuePrevious.getV() > PurifyApp.VOC_ACCEPTABLE) {
				statusPoints = 3;
			}
			else if (vocValuePrevious.getV() > PurifyApp.VOC_GOOD) {
				statusPoints = 2;
			}
			else if (vocValuePrevious.getV() > PurifyApp.VOC_IDEAL) {
				statusPoints = 1;
			}

		}

		return statusPoints;
	}



	/**
	 * Maps the dust reading onto the 0 to 100 progress scale: each band adds 20 for every band
	 * below it, plus the reading's place inside its band, found by dividing the distance above the
	 * band's lower threshold by a fixed band width and scaling to 20. Below DUST_NO_POLLUTION the
	 * result is the reading's fraction of that threshold times 20. No reading returns 0.
	 */
	public int getDustPercentFromMax() {

		if(dustValuePrevious == null){
		 	return 0;
		}

		int statusPoints;

		double dust = (double) dustValuePrevious.getV() / 100.0;

		if (dust > PurifyApp.DUST_HIGH_POLLUTION) {

			statusPoints = (int)(((dust - PurifyApp.DUST_HIGH_POLLUTION) / 100.26666666666668) * PROGRESS_UI_SIZE) + (PROGRESS_UI_SIZE * 4) ;

		}
		else if (dust > PurifyApp.DUST_MODERATE_POLLUTION) {

			statusPoints = (int)(((dust - PurifyApp.DUST_MODERATE_POLLUTION) / 31.633333333333333) * PROGRESS_UI_SIZE) + (PROGRESS_UI_SIZE * 3) ;

		}
		else if (dust > PurifyApp.DUST_LIGHT_POLLUTION) {

			statusPoints = (int)(((dust - PurifyApp.DUST_LIGHT_POLLUTION) / 6.700000000000001) * PROGRESS_UI_SIZE) + (PROGRESS_UI_SIZE * 2) ;

		}
		else if (dust > PurifyApp.DUST_NO_POLLUTION) {

			statusPoints = (int)(((dust - PurifyApp.DUST_NO_POLLUTION) / 7.799999999999999) * PROGRESS_UI_SIZE) + (PROGRESS_UI_SIZE * 1) ;

		}else
		{

			statusPoints = (int)((dust / PurifyApp.DUST_NO_POLLUTION) * PROGRESS_UI_SIZE);

		}

		// A reading that rounds down to 0 is raised to 1, so a present reading always shows at
		// least one unit and differs from the 0 that means no reading.
		if(statusPoints==0){
			statusPoints =1;
		}

		// Readings far into the top band can pass 100, so the bar is capped there.
		if(statusPoints>100){
			statusPoints=100;
		}

		return statusPoints;

	}

	/**
	 * Same banding as getDustPercentFromMax, but on the raw VOC value with a width of 100 for each
	 * upper band; a reading 50 above VOC_GOOD gives (int)(50 / 100 * 20) + 40 = 50.
	 */
	public int getVocPercentFromMax() {

		if(vocValuePrevious == null){
		 	return 0;
		}

		int statusPoints;

		double voc = (double) vocValuePrevious.getV();

		if (voc > PurifyApp.VOC_MARGINAL) {

			statusPoints = (int)(((voc - PurifyApp.VOC_MARGINAL) / (100)) * PROGRESS_UI_SIZE) + (PROGRESS_UI_SIZE * 4) ;

		}
		else if (voc > PurifyApp.VOC_ACCEPTABLE) {

			statusPoints = (int)(((voc - PurifyApp.VOC_ACCEPTABLE) / (100)) * PROGRESS_UI_SIZE) + (PROGRESS_UI_SIZE * 3) ;

		}
		else if (voc > PurifyApp.VOC_GOOD) {

			statusPoints = (int)(((voc - PurifyApp.VOC_GOOD)  / (100)) * PROGRESS_UI_SIZE) + (PROGRESS_UI_SIZE * 2) ;

		}
		else if (voc > PurifyApp.VOC_IDEAL) {

			statusPoints = (int)(((voc - PurifyApp.VOC_IDEAL)  / (100)) * PROGRESS_UI_SIZE) + (PROGRESS_UI_SIZE * 1) ;

		}else
		{

			statusPoints = (int)((voc / PurifyApp.VOC_IDEAL) * PROGRESS_UI_SIZE);

		}

		if(statusPoints==0){
			statusPoints =1;
		}

		if(statusPoints>100){
			statusPoints=100;
		}

		return statusPoints;

	}

	/**
	 * CO2 bands use widths of 200, 300, 1500 and 2500 going up; a reading 150 above CO2_HEALTHY
	 * gives (int)(150 / 300 * 20) + 40 = 50.
	 */
	public int getCo2PercentFromMax() {

		if(co2Previous == null){
		 	return 0;
		}

		int statusPoints;

		double co2 = (double) co2Previous.getV();

		if (co2 > PurifyApp.CO2_DANGEROUS) {

			statusPoints = (int)(((co2 - PurifyApp.CO2_DANGEROUS) / (2500)) * PROGRESS_UI_SIZE) + (PROGRESS_UI_SIZE * 4) ;

		}
		else if (co2 > PurifyApp.CO2_ACCEPTABLE) {

			statusPoints = (int)(((co2 - PurifyApp.CO2_ACCEPTABLE) / (1500)) * PROGRESS_UI_SIZE) + (PROGRESS_UI_SIZE * 3) ;

		}
		else if (co2 > PurifyApp.CO2_HEALTHY) {

			statusPoints = (int)(((co2 - PurifyApp.CO2_HEALTHY)  / (300)) * PROGRESS_UI_SIZE) + (PROGRESS_UI_SIZE * 2) ;

		}
		else if (co2 > PurifyApp.CO2_BASE) {

			statusPoints = (int)(((co2 - PurifyApp.CO2_BASE)  / (200)) * PROGRESS_UI_SIZE) + (PROGRESS_UI_SIZE * 1) ;

		}else
		{

			statusPoints = (int)((co2 / PurifyApp.CO2_BASE) * PROGRESS_UI_SIZE);

		}

		if(statusPoints==0){
			statusPoints =1;
		}

		if(statusPoints>100){
			statusPoints=100;
		}

		return statusPoints;

	}


	/**
	 * CO bands use widths of 2, 2, 4 and 6 going up. Here the result is only capped at 100, so a
	 * reading of 0 gives 0.
	 */
	public int getCoPercentFromMax() {

		if(coPrevious == null){
		 	return 0;
		}

		int statusPoints;

		double co = (double) coPrevious.getV();

		if (co > PurifyApp.CO_UNHEALTHY) {

			statusPoints = (int)(((co - PurifyApp.CO_UNHEALTHY) / 6)* PROGRESS_UI_SIZE) + (PROGRESS_UI_SIZE * 4);

		}
		else if (co > PurifyApp.CO_MARGINAL) {

			statusPoints = (int)(((co - PurifyApp.CO_MARGINAL) / 4) * PROGRESS_UI_SIZE) + (PROGRESS_UI_SIZE * 3) ;

		}
		else if (co > PurifyApp.CO_ACCEPTABLE) {

			statusPoints = (int)(((co - PurifyApp.CO_ACCEPTABLE)  / 2) * PROGRESS_UI_SIZE) + (PROGRESS_UI_SIZE * 2) ;

		}
		else if (co > PurifyApp.CO_GOOD) {

			statusPoints = (int)(((co - PurifyApp.CO_GOOD)  / 2) * PROGRESS_UI_SIZE) + (PROGRESS_UI_SIZE * 1) ;

		}else
		{

			statusPoints = (int)((co / PurifyApp.CO_GOOD) * PROGRESS_UI_SIZE);

		}

		if(statusPoints>100){
			statusPoints=100;
		}

		return statusPoints;

	}


	/**
	 * Severity for the LED, taken from the sensor chosen by the stored MainSensor mode. It needs
	 * CO2, dust, VOC, temperature and humidity readings; if any one is missing it returns UNKNOWN,
	 * whose value setValue raises from 0 to 0.06. CO is not part of that check.
	 */
	public Status getLedStatus(MainSensor sensorDb) {

		double relationValue;

		Status status;

		int statusPoints = 0;



		if(co2Previous == null || dustValuePrevious == null || vocValuePrevious == null || tempValuePrevious == null || humidityValuePrevious == null ) {
			status = Status.UNKNOWN.setValue(statusPoints);
			return status;
		}

		int mainSensor = 0;

		// A null sensor record leaves the mode at 0; that mode and any mode getTypeById cannot
		// resolve both fall back to dust.
		if (sensorDb != null) {

			mainSensor = sensorDb.getSensorMode();

		}

		MainSensorRequest.Sensors val = MainSensorRequest.Sensors.getTypeById(mainSensor);

		if (val == null) {

			val = MainSensorRequest.Sensors.DUST;

		}

		switch (val) {

			case DUST:

				statusPoints = this.getDustStatus();

				break;
			case VOC:

				statusPoints = this.getVocStatus();

				break;

			case CO2:

				statusPoints = this.getCo2Status();

				break;

			case CO:

				statusPoints = this.getCoStatus();

				break;

			case TEMP:

				statusPoints = this.getTempStatus();

				break;

			case HUMID:

				statusPoints = this.getHumidStatus();

				break;

            default:
				break;
        }

		// Points are divided by MAX_VALUE: 3 points gives 0.6, which selects INFERIOR with a
		// getPercent of 40.
		relationValue = ((double)statusPoints)/MAX_VALUE;

		if (statusPoints > 3) {

			status = Status.POOR.setValue(relationValue);

		}

		else if (statusPoints > 2) {

			status = Status.INFERIOR.setValue(relationValue);

		}

		else if (statusPoints > 1) {

			status = Status.FAIR.setValue(relationValue);

		}

		else if (statusPoints > 0) {

			status = Status.GOOD.setValue(relationValue);

		}

		else {

			status = Status.EXCELLENT.setValue(relationValue);

		}

		return status;

	}


	/**
	 * Screen status, driven by dust alone once CO2, dust and VOC readings are all present. The
	 * relation value is the dust reading in hundredths divided by DUST_HIGH_POLLUTION, so it is 1
	 * at that limit, and setValue clamps anything above to 1.
	 */
	public Status getStatus(){

		double dustRelationValue;

		Status status;

		int statusPoints = 0;



		if(co2Previous == null || dustValuePrevious == null || vocValuePrevious == null) {
			status = Status.UNKNOWN.setValue(statusPoints);
			return status;
		}

		dustRelationValue = (double)dustValuePrevious.getV() / 100.0/PurifyApp.DUST_HIGH_POLLUTION;


		// During the off cooldown the level is forced to UNKNOWN, which shows green, but the dust
		// relation is still stored, so the percentage keeps following the reading.
		if(isOffCoolDownActive()){

			status = Status.UNKNOWN.setValue(dustRelationValue);

			return status;

		}


		statusPoints = getDustStatus();


		if(statusPoints > 3) {

			status = Status.POOR.setValue(dustRelationValue);

		}

		else if(statusPoints > 2) {

			status = Status.INFERIOR.setValue(dustRelationValue);

		}

		else if(statusPoints > 1) {

			status = Status.FAIR.setValue(dustRelationValue);

		}

		else if(statusPoints > 0) {

			status = Status.GOOD.setValue(dustRelationValue);

		}

		else {

			status = Status.EXCELLENT.setValue(dustRelationValue);

		}

		return status;

	}


	private Status setPoints(Status status, double points){
		return status.setValue(points);
	}



	/**
	 * True for 60 seconds after UsbCommandFacade.sLastTimeOffSet, measured against the wall clock
	 * in milliseconds; the Status colour getters check it on every call.
	 */
	public static boolean isOffCoolDownActive(){

		long nowTime = System.currentTimeMillis();

		if( nowTime - UsbCommandFacade.sLastTimeOffSet < 60 * 1000){
			return true;
		}

		return false;

	}

}
