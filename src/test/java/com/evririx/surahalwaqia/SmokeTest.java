package com.evririx.surahalwaqia;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() {
        Host host = new Host();
        Audio528802 a = Robolectric.buildActivity(Audio528802.class).setup().get();
        host.run();
        assertNotNull(a.findViewById(R.id.recycler));
        System.out.println("TITLE " + a.getSupportActionBar().getTitle());
    }
}
