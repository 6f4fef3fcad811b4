/*
 * Drives the ride calculators with hand-built inputs: speed from wheel counts and times, the speed
 * pacer, the heart-rate zone timers and the average-bpm filter. Each test makes fresh calculators,
 * because each one keeps earlier readings between calls.
 */
package com.welberel.wellfit.calculator;

import static org.junit.Assert.assertEquals;

import com.welberel.wellfit.entity.HeartRateRange;
import com.welberel.wellfit.entity.PacerEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RideCalculatorTest {

	@Test
	public void gpsFixesBecomeWheelCountsThatGiveTheSpeedBack() {
		// MyGPSService's path: GPSToTN increments summed and masked, then fed to calculate.
		SpeedCalculator speedCalculator = new SpeedCalculator();
		// Prepares the GPS-to-count conversion before any fix is fed in.
		speedCalculator.initGPSToTNValue();
		int count = 0, time = 0;
		double speed = 0;
		for (int fix = 0; fix < 5; fix++) {
			// Fixes are one second apart at 18 km/h on a 2100 mm wheel, and each returns a
			// wheel-count increment and a time increment.
			int[] tn = speedCalculator.GPSToTN(18.0, 5.0, 2100, 1000000L + fix * 1000L);
			count += tn[0];
			time += tn[1];
			// The 8-bit and 16-bit masks give calculate the same wrapping counters a sensor would
			// send.
			speed = speedCalculator.calculate(count & 0xFF, time & 0xFFFF, 2100, false);
		}
		assertEquals(18.0, speed, 0.1);
	}

	@Test
	public void speedAcrossWrapAroundAndOnThePowerMeterTimeBase() {
		SpeedCalculator csc = new SpeedCalculator();
		// The first call only stores 250 revolutions and 65000 ticks as its baseline and gives 0.
		// The next call wraps both: 4 + 256 − 250 = 10 revolutions and 1000 + 65536 − 65000 = 1536
		// ticks.
		assertEquals(0.0, csc.calculate(250, 65000, 2155f, false), 0);
		// 10 revolutions over 1536 ticks of 1/1024 s: 10 * 2155 mm / 1.5 s = 51.72 km/h
		assertEquals(51.72, csc.calculate(4, 1000, 2155f, false), 0.001);

		SpeedCalculator power = new SpeedCalculator();
		// With true the same deltas give twice the speed: 10 × 2.135 m / 0.75 s × 3.6 = 102.48
		// km/h.
		power.calculate(250, 65000, 2135.0, true);
		// the same ticks are 1/2048 s, so 0.75 s
		assertEquals(102.48, power.calculate(4, 1000, 2135.0, true), 0.001);
	}

	@Test
	public void speedPacerBands() {
		SpeedPacer pacer = new SpeedPacer();
		// A zero target gives DEFAULT. Against a 20 km/h target, above gives UP, below gives DOWN
		// and exactly equal gives MEDIUM.
		assertEquals(PacerEnum.DEFAULT, pacer.getPacerEnum(0.0, 0.0));
		assertEquals(PacerEnum.UP, pacer.getPacerEnum(25.0, 20.0));
		assertEquals(PacerEnum.DOWN, pacer.getPacerEnum(15.0, 20.0));
		assertEquals(PacerEnum.MEDIUM, pacer.getPacerEnum(20.0, 20.0));
	}

	@Test
	public void timeInAndOutOfZoneOverReadings() {
		HeartRateRange zone = new HeartRateRange(100, 120);
		TimeInTargetZoneCalculator in = new TimeInTargetZoneCalculator();
		TimeOutTargetZoneCalculator out = new TimeOutTargetZoneCalculator();
		// Each reading claims two seconds since the last. 100 and 120 add 4 s in zone, 130 and 90
		// add 4 s out of zone, and 0 adds to neither.
		int[] readings = {100, 120, 130, 0, 90};
		int inSeconds = 0, outSeconds = 0;
		for (int bpm : readings) {
			Date twoSecondsAgo = new Date(new Date().getTime() - 2000);
			inSeconds = in.calculate(zone, bpm, twoSecondsAgo);
			outSeconds = out.calculate(zone, bpm, twoSecondsAgo);
		}
		// bounds count as inside; 0 is no reading and counts nowhere
		assertEquals(4, inSeconds);
		assertEquals(4, outSeconds);
		// After reset the in-zone total starts again from zero.
		in.reset();
		assertEquals(0, in.calculate(zone, 0, new Date()));
	}

	@Test
	public void avgBpmIgnoresAJumpOf30UntilItLasts() {
		// Only accepted readings enter the average, so after 70, 70 and 100 the last reading of 95
		// gives 335 / 4 = 83.75, truncated to 83.
		AvgBPMCalculator avg = new AvgBPMCalculator();
		assertEquals(70, avg.calculate(70));
		assertEquals(70, avg.calculate(70));
		// A step of 30 from the running value is held back, and the result stays 70.
		assertEquals(70, avg.calculate(100));
		assertEquals(70, avg.calculate(100));
		assertEquals(70, avg.calculate(100));
		// the fourth reading at the new level is taken: (70 + 70 + 100) / 3
		assertEquals(80, avg.calculate(100));
		// a change under 30 is taken at once
		assertEquals(83, avg.calculate(95));
	}
}
