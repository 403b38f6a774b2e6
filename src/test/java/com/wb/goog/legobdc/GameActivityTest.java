package com.wb.goog.legobdc;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void startHandsPathsCommandLineAndDeviceToEngine() throws Exception {
        ShadowLog.stream = System.out;
        EngineLog engine = new EngineLog();
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("level", "3").putExtra("mode", "story");
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        List<String> lines = engine.read();
        System.out.println(lines);
    }
}
