package com.zalsara.money;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test
  public void starts() {
    ActMain a = Robolectric.buildActivity(ActMain.class).setup().get();
    assertEquals("Money - Main", a.getTitle().toString());
    assertEquals("Transactions", ((Button) a.findViewById(R.id.btnTransactions)).getText().toString());
  }
}
