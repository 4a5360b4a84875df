package com.obmemex.djrasasayangemp3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsPositionsAsTheScreensShowThem() {
        assertEquals("0:00", TimeFormatter.format(-5));
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:05", TimeFormatter.format(3605000));
    }
}
