/*
 * Verifies the face module's on-disk logging. After the host starts the program with a valid
 * licence, verbosity is raised to INFO. Building the face activity and calling the engine's logger
 * then write a CSV log and a data file under the external cache's LOGDATA tree. The test expects
 * one day directory ending _default with exactly two files. It checks the CSV header, the three
 * rows and their component columns, and the data file's message and block lines, which are linked
 * by the frame row's label.
 */
package com.drateria.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.vface.PlatformLoggerConnector;
import com.drateria.sdk.vface.ui.DefaultVFaceBiometricsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import host.AppHost;

/**
 * The face module's analytics and logs with logging on: the face screen's start and the engine's
 * logger (the PlatformLoggerConnector the screen registers with the engine) write the CSV log and
 * the data file under the external cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class FaceAnalyticsLogTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        // Verbosity is static state, so it is reset to OFF before the host stops to keep INFO
        // logging out of later tests.
        Analytics.setLogVerbosity(Analytics.Verbosity.OFF);
        host.stop();
    }

    @Test
    public void faceScreenAndEngineWriteTheCsvLogAndDataFile() throws Exception {
        host = new AppHost();
        Application app = host.startProgram(ValidLicenceShadow.LICENCE);
        Analytics.setLogVerbosity(Analytics.Verbosity.INFO);

        Robolectric.buildActivity(DefaultVFaceBiometricsActivity.class).setup();
        PlatformLoggerConnector engineLogger = new PlatformLoggerConnector();
        engineLogger.logString(1, "capture", "dropped below the verbosity");
        // The bytes 1, 2 and 3 Base64-encode to AQID, the block line asserted below. The label's
        // comma becomes a semicolon in the CSV row, so the row ends "_face; 32x32".
        engineLogger.logData(2, new byte[]{1, 2, 3}, "frame", "face, 32x32");

        // <external cache>/Veridium/LOGDATA/<make_model>_<android id>/<date>_default/
        File[] days = new File(app.getExternalCacheDir(), "Veridium/LOGDATA").listFiles()[0].listFiles();
        assertEquals(1, days.length);
        assertTrue(days[0].getName().endsWith("_default"));
        File[] files = days[0].listFiles();
        // Sorting by name puts _datafile.dat before _logfile.csv ('d' before 'l'), which fixes
        // which file is files[0] and which is files[1].
        Arrays.sort(files);
        assertEquals(2, files.length);
        List<String> data = Files.readAllLines(files[0].toPath());
        List<String> log = Files.readAllLines(files[1].toPath());
        assertTrue(files[0].getName().endsWith("_default_datafile.dat"));
        assertTrue(files[1].getName().endsWith("_default_logfile.csv"));
        assertEquals("Time, Verbosity, Component, Tag, Message, Model, Unique ID", log.get(2));
        assertEquals(6, log.size());
        String[] deviceInfo = log.get(3).split(",");
        String[] deviceLog = log.get(4).split(",");
        String[] frame = log.get(5).split(",");
        // Seven fields match the header's seven columns, which holds only because the label's
        // comma was replaced before the row was written.
        assertEquals(7, frame.length);
        assertEquals("ANALYTICS VFA info", deviceInfo[1] + " " + deviceInfo[2] + " " + deviceInfo[3]);
        assertEquals("INFO COR info", deviceLog[1] + " " + deviceLog[2] + " " + deviceLog[3]);
        assertEquals("INFO VFA frame", frame[1] + " " + frame[2] + " " + frame[3]);
        // the engine's data block is keyed by the label its log row carries
        assertTrue(frame[4].endsWith("_face; 32x32"));
        assertEquals(Arrays.asList("message:{" + frame[4] + "}", "block:{AQID}"), data.subList(2, 4));
    }
}
