package Algorithms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import Control.ActionController;

import desktopapplication1.ConnectBox;

import org.junit.jupiter.api.Test;

/**
 * AnalyseSystemWorker against stand-in modules: the ratings at their thresholds and the chip data
 * records.
 */
public class AnalyseSystemWorkerTest {

    static String module(String name, int lossy) {
        return "{\"name\": \"" + name + "\", \"deviceId\": \"BCS - SERCO 32k\", \"deviceClass\": 2, \"uid\": \"0F3A0001\","
                + " \"outputs\": [4, 4], \"mixers\": [0, 0], \"romVersion\": \"V4.10\", \"bootloaderVersion\": \"V4.00\", \"lossy\": " + lossy + "}";
    }

    @Test
    public void ratingsLevelsTimingsAndUnknownRecords() throws Exception {
        String modules = "[" + module("A", 1) + "," + module("B", 10) + "," + module("C", 20) + "," + module("D", 21) + "]";
        try (BusStandIn bus = new BusStandIn(49, BusStandIn.config(modules))) {
            ActionController ac = ActionController.getInstance();
            new ConnectBox(null, false);
            ac.fillCBPort().setSelectedItem(bus.port);
            new ConnectThread().connect();

            AnalyseSystemWorker test = new AnalyseSystemWorker(AnalyseSystemWorker.MODE_COMMUNICATION_TEST);
            test.run();
            assertTrue(test.statusText.startsWith("A: 99 / 100 ... sehr gut\nB: 90 / 100 ... gut\nC: 80 / 100 ... schlecht\nD: 79 / 100 ... fehler\n"), test.statusText);

            AnalyseSystemWorker check = new AnalyseSystemWorker(AnalyseSystemWorker.MODE_CHECK_DEVICES);
            check.run();
            String text = check.statusText;
            // levels: a byte b is b / 256 * 5 V, three blocks of two bytes per channel
            assertTrue(text.contains("   Pegel:\n      Kanal 1: 2.50V - 2.73V (1.95V - 2.15V | 2.93V - 3.13V)\n"), text);
            // timings: samples of state and timer / 2, masked by the input mask 0x03
            assertTrue(text.contains("   Timings: 0.00: 01; 300.00: 03; 150.00: 02; 250.00: 00; \n"), text);
            // the unknown record of a module other than the master, as hex
            assertTrue(text.contains("B (02)\n   123456789A02\n"), text);
        }
    }
}
