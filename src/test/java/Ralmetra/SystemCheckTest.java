/*
 * Both tests share one bus and controller and read the jTextArea1 of each assistant, opened by its
 * menu key. Device information is checked as soon as its window opens. The analysis text is filled
 * later, so that test first waits for its last section and then checks the ratings, chip data,
 * channel mapping, error log and pull-ups.
 */
package Ralmetra;

import static Algorithms.BusStandIn.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Algorithms.BusStandIn;

import Control.ActionController;

import desktopapplication1.StartTest;

import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


/**
 * "Geräteinformationen" and "Analysiere System" from the menu, against the bus stand-in.
 */
public class SystemCheckTest {

    static BusStandIn bus;
    static ActionController ac;

    @BeforeAll
    static void start() throws Exception {
        bus = new BusStandIn(46, null);
        ac = bus.connectProgram();
    }

    @AfterAll
    static void stop() throws Exception {
        bus.close();
    }

    /**
     * Assumes that the assistant's content holds a text area named jTextArea1.
     */
    static JTextArea open(String key) throws Exception {
        return (JTextArea) StartTest.find(BusStandIn.openAssistant(key).getContentPane(), "jTextArea1");
    }

    @Test
    public void deviceInformationOfTheModules() throws Exception {
        String text = open("Geräteinformationen").getText();
        assertTrue(text.contains("Modul 1: Lichtmodul\n   Geräte-ID: BCS - LIGHT 32k\n   UID: 0F3A1234 (hergestellt am 15.03.2020)\n"
                + "   ROM: V4.15   Bootloader: V4.03\n"), text);
        assertTrue(text.contains("Modul 2: Servomodul"), text);
    }

    @Test
    public void fullAnalysisRatesAndShowsChipData() throws Exception {
        JTextArea result = open("Analysiere System");
        waitFor(() -> result.getText().contains("Verwendete Eingänge"), "analysis ended");
        String text = result.getText();
        // Both modules must rate 100 of 100, and no damaged module may be reported.
        assertTrue(text.startsWith("Keine beschädigten Module gefunden\n\nLichtmodul: 100 / 100 ... sehr gut\nServomodul: 100 / 100 ... sehr gut\n"), text);
        assertTrue(text.contains("   ChipInfo: FFFDD9E2\n   ResetInfo: 0102\n"), text);
        assertTrue(text.contains("   Kanal Mapping:\n      Kanal 1:  (1): 2000 1000 1500 \n"), text);
        assertTrue(text.contains("   ErrorLog:\n"), text);
        assertTrue(text.contains("   Pull Ups: 0F\n"), text);
    }
}
