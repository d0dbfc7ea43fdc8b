/*
 * Gives the first packed module a globals map holding only 0x50, then opens the learning assistant
 * and waits for the unknown-error text. It then unplugs module 2 and waits for the program to mark
 * it unavailable, which shows that the ping still runs after the error.
 */
package Ralmetra;

import static Algorithms.BusStandIn.waitFor;

import Algorithms.BusStandIn;

import Control.ActionController;

import desktopapplication1.StartTest;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import types.Assistant;

/**
 * The learning assistant on a master without any light-mode setting (0x79, 0x9A, 0xC6).
 */
public class ChannelLearningErrorTest {

    @Test
    public void missingLightModeShowsTheErrorAndThePingGoesOn() throws Exception {
        // replaceFirst changes only the first "packed": true entry in the JSON.
        String modules = Files.readString(new File("stubs/device/modules.json").toPath())
                .replaceFirst("\"packed\": true,", "\"packed\": true, \"globals\": {\"0x50\": 80},");
        try (BusStandIn bus = new BusStandIn(53, BusStandIn.config(modules))) {
            ActionController ac = bus.connectProgram();
            Assistant learning = BusStandIn.openAssistant("Kanäle einlernen");
            JLabel cmdLabel = (JLabel) StartTest.find(learning.getContentPane(), "cmdLabel");
            waitFor(() -> cmdLabel.getText().startsWith("Unbekannter Fehler"), "error shown");
            bus.command("unplug 2", 2);
            waitFor(() -> !ac.deviceMap.getDevice(2).available, "the ping finds the unplugged module");
        }
    }
}
