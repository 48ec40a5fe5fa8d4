/*
 * Checks how AirQualityCalculator turns sensor readings into points and statuses. Each value goes
 * in through a setter and comes back as points from the matching getter. The points helper uses a
 * fresh calculator per value, so earlier readings cannot hold a value back. The overall status and
 * the LED status stay UNKNOWN until certain readings are present, and a static switch-off time in
 * UsbCommandFacade overrides both the status and its colour.
 */
package com.alvavia.purifylcd.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alvavia.models.api.events.Co2Value;
import com.alvavia.models.api.events.CoValue;
import com.alvavia.models.api.events.DustValue;
import com.alvavia.models.api.events.HumidityValue;
import com.alvavia.models.api.events.TemperatureValue;
import com.alvavia.models.api.events.VocValue;
import com.alvavia.models.api.requests.MainSensorRequest;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.db.models.MainSensor;
import com.alvavia.purifylcd.facade.UsbCommandFacade;
import com.alvavia.purifylcd.util.AirQualityCalculator.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;

/**
 * The rules of the air-quality word, the ring, the dots and the LED: points per sensor (bounds
 * exclusive), the hysteresis of the stored readings, and the status.
 */
@RunWith(RobolectricTestRunner.class)
public class AirQualityCalculatorTest {

    /**
     * A new calculator for each raw value matters: a shared one would keep its stored reading
     * whenever the next value lies within the threshold, as the hysteresis test shows.
     */
    private static int[] points(int[] raw, BiConsumer<AirQualityCalculator, Integer> set, ToIntFunction<AirQualityCalculator> get) {
        int[] points = new int[raw.length];
        for (int i = 0; i < raw.length; i++) {
            AirQualityCalculator calculator = new AirQualityCalculator();
            set.accept(calculator, raw[i]);
            points[i] = get.applyAsInt(calculator);
        }
        return points;
    }

    @Test
    public void pointsPerSensorWithExclusiveBoundsAndTwoSidedComfort() {
        // A band's bound itself still counts to the band below.
        assertArrayEquals(new int[]{0, 1, 4}, points(new int[]{400, 401, 5014},
                (c, v) -> c.setDustValue(new DustValue(v)), AirQualityCalculator::getDustStatus));
        // CO2 at 701, VOC at 301 and CO at 5 each land in the 2-point band.
        assertArrayEquals(new int[]{2}, points(new int[]{701},
                (c, v) -> c.setCo2(new Co2Value(v)), AirQualityCalculator::getCo2Status));
        assertArrayEquals(new int[]{2}, points(new int[]{301},
                (c, v) -> c.setVocValue(new VocValue(v)), AirQualityCalculator::getVocStatus));
        assertArrayEquals(new int[]{2}, points(new int[]{5},
                (c, v) -> c.setCo(new CoValue(v)), AirQualityCalculator::getCoStatus));
        // Two-sided: comfortable in the middle band, worse colder or warmer.
        assertArrayEquals(new int[]{4, 0, 4}, points(new int[]{1950, 2350, 2800},
                (c, v) -> c.setTempValue(new TemperatureValue(v)), AirQualityCalculator::getTempStatus));
        assertArrayEquals(new int[]{4, 0, 4}, points(new int[]{3000, 4700, 7100},
                (c, v) -> c.setHumidityValue(new HumidityValue(v)), AirQualityCalculator::getHumidStatus));
    }

    @Test
    public void keepsAReadingUntilItMovesMoreThanItsThreshold() {
        AirQualityCalculator calculator = new AirQualityCalculator();
        // 650 is stored and gives 1 point.
        calculator.setCo2(new Co2Value(650));
        // 750 is only 100 away from 650, not more than the CO2 threshold, so 650 stays stored and
        // the status stays 1; a raw 750 would already score 2, as 701 does.
        calculator.setCo2(new Co2Value(750));
        assertEquals(1, calculator.getCo2Status());
        // 751 is 101 away, so it replaces 650 and scores 2, which puts the CO2 threshold at 100.
        calculator.setCo2(new Co2Value(751));
        assertEquals(2, calculator.getCo2Status());
        calculator.setDustValue(new DustValue(390));
        // Dust works the same way: 590 is 200 from 390 and is ignored, keeping 0 points even
        // though 401 alone scores 1; 591, at 201 away, is taken.
        calculator.setDustValue(new DustValue(590));
        assertEquals(0, calculator.getDustStatus());
        calculator.setDustValue(new DustValue(591));
        assertEquals(1, calculator.getDustStatus());
    }

    @Test
    public void statusFollowsDustOnceItsReadingsAreInAndTheLedTheMainSensor() {
        AirQualityCalculator calculator = new AirQualityCalculator();
        // 6000 is far above the 5014 that gave dust 4 points, yet with only dust in, the status
        // stays UNKNOWN.
        calculator.setDustValue(new DustValue(6000));
        assertEquals(Status.UNKNOWN, calculator.getStatus());
        calculator.setCo2(new Co2Value(1200));
        calculator.setVocValue(new VocValue(100));
        // With CO2 and VOC in, the status becomes POOR, following the high dust reading.
        assertEquals(Status.POOR, calculator.getStatus());
        assertEquals(R.color.orange_red, calculator.getStatus().getColor());

        // The LED needs all five readings, then rates the main sensor.
        assertEquals(Status.UNKNOWN, calculator.getLedStatus(null));
        calculator.setTempValue(new TemperatureValue(2350));
        calculator.setHumidityValue(new HumidityValue(4700));
        // With all five readings and no main sensor, the LED matches the overall POOR; a main
        // sensor makes it rate that sensor alone, so CO2 at 1200 gives INFERIOR and the
        // comfortable temperature of 2350 gives EXCELLENT.
        assertEquals(Status.POOR, calculator.getLedStatus(null));
        assertEquals(Status.INFERIOR, calculator.getLedStatus(new MainSensor(MainSensorRequest.Sensors.CO2.id)));
        assertEquals(Status.EXCELLENT, calculator.getLedStatus(new MainSensor(MainSensorRequest.Sensors.TEMP.id)));

        // For a minute after the purifier is switched off the status is unknown, in green.
        UsbCommandFacade.sLastTimeOffSet = System.currentTimeMillis();
        // sLastTimeOffSet is static and shared with every other test, so finally puts it back to 0
        // even when an assertion fails.
        try {
            assertEquals(Status.UNKNOWN, calculator.getStatus());
            // getColor also depends on the switch-off time: within that minute POOR shows green
            // instead of orange_red.
            assertEquals(R.color.shamrock_green, Status.POOR.getColor());
        } finally {
            UsbCommandFacade.sLastTimeOffSet = 0;
        }
    }
}
