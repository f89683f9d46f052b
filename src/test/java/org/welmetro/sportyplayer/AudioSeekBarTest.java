package org.welmetro.sportyplayer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioSeekBarTest {

  Context context = RuntimeEnvironment.getApplication();

  @Test
  public void layoutAttributesSetItUp() {
    AudioSeekBar bar = new AudioSeekBar(context, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.total, "60000")
        .addAttribute(R.attr.start, "5000")
        .addAttribute(R.attr.end, "90000")
        .addAttribute(R.attr.textColor, "#ff0000ff")
        .build());
    assertEquals(5000, bar.getStartPos());
    assertEquals(60000, bar.getEndPos()); // clamped to the total
  }

  @Test
  public void markersAreClampedToTheTrack() {
    AudioSeekBar bar = new AudioSeekBar(context);
    bar.setTotal(10000);
    bar.setStart(-5);
    assertEquals(0, bar.getStartPos());
    bar.setEnd(12000);
    assertEquals(10000, bar.getEndPos());
    bar.setStart(8000);
    bar.setTotal(6000);
    assertEquals(0, bar.getStartPos());
    assertEquals(6000, bar.getEndPos());
  }

  @Test
  public void valuesShowAsMinutesAndSeconds() {
    AudioSeekBar bar = new AudioSeekBar(context);
    assertEquals("1:15", bar.formatValues(75000));
    assertEquals("1:2:03", bar.formatValues(3723000));
  }
}
