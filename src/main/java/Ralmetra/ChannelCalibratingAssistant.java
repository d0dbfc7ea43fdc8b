/*
 * Runs a step-by-step Swing window that walks the user through learning four channels (throttle,
 * steering, K1 and K2), with light-mode settings read from device 1. init builds the components
 * once and starts a new GetDebugDataThread. That thread's loop requests live data, parses tagged
 * records into four slider values and a status byte, and advances a local page counter. The button
 * handler only increments button1Pressed, and both window-closing handlers only set the thread's
 * interrupted field, so every page change and device command comes from the worker. On leaving its
 * loop the worker checks the stop flags, sending the stop command if learning had started and
 * disposing the window, then re-enables pinging with a timeout of 8.
 */
package Ralmetra;

import Algorithms.BasicAlgorithms;

import Control.ActionController;
import Control.Logger;
import Control.ReceivedDataParser;

import db.Commands;
import db.KDictionary;
import db.ValueInfoMap;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;

import javax.swing.JSlider;
import javax.swing.SwingConstants;

import types.Assistant;
import types.SingleValue;

/**
 * Holds the Swing components and the values shared with the worker: button1Pressed, written by the
 * button handler, and thread, whose interrupted field the close handlers set; button1PressedOld is
 * read and written only by the worker, to notice new clicks.
 */
public class ChannelCalibratingAssistant extends Assistant {
  /**
   * Fetched in init on the first call only; every command, device lookup and received-data read of
   * the worker goes through it.
   */
  ActionController actionController;

  /**
   * Reset to 0 by init, but the worker keeps its own local menuStatus, so this field does not
   * choose the page shown.
   */
  int menuStatus;
  /**
   * button1Pressed counts clicks since the worker last consumed one; the worker sets it back to 0
   * after advancing one page, so several quick clicks between two polls still move only one page.
   * button1PressedOld holds the count the worker saw last, so the page logic reruns when the two
   * differ.
   */
  int button1Pressed, button1PressedOld;
  /**
   * Used only for the info message when the sleep after the poll loop is interrupted.
   */
  public Logger logger = Logger.getLogger(ChannelCalibratingAssistant.class.getName());
  Assistant me = this;

  /**
   * Builds no components; those are created by init on its first call.
   */
  public ChannelCalibratingAssistant() {
    super();
    assistantTarget = "SYSTEM";
    assistantKey = "Kanäle einlernen";
    assistantName = KDictionary.getTranslation(assistantKey);
  }

  /**
   * Can be called again after the window was closed: components and this listener are created only
   * on the first call, guarded by classInitialized, while every call starts a new worker and shows
   * the window placed relative to the focused frame. The listener reads the thread field when the
   * window closes, so it stops the newest worker.
   */
  @Override
  public void init() {
    if (!classInitialized) {
      actionController = ActionController.getInstance();
      initComponents();
      classInitialized = true;
      // This listener and the one registered in initComponents both just set the worker's
      // interrupted field; the worker notices it at its next loop check.
      addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
          thread.interrupted = true;
        }
      });
    }
    menuStatus = 0;
    // A started Thread cannot be started again, so each opening needs a new instance.
    thread = new GetDebugDataThread(this);
    thread.start();
    setLocationRelativeTo(actionController.getFocusedFrame());
    this.setVisible(true);
  }

  /**
   * Worker that owns the wizard flow: it talks to the device through actionController and writes
   * the outer window's labels, sliders and button.
   */
  private class GetDebugDataThread extends Thread {
    /**
     * Stop flag set by the window-closing handlers; the poll loop tests it together with the
     * thread's own interrupt status.
     */
    public boolean interrupted = false;
    /**
     * Set only after the start command and its five-second wait finish, so cancelling before that
     * sends no stop command.
     */
    public boolean channelLearningStarted = false;
    /**
     * -1 until run reads the global settings; 0x09 and 0x0D switch the K1/K2 prompts to key-press
     * wording in getInstructionText, and the value 9 also turns on the pad pages in run.
     */
    private int lightModeK1 = -1;
    private int lightModeK2 = -1;
    /**
     * Holds a blank, three prompts for each of the eight directions and a closing message;
     * getInstructionText reads only the last entry, for status 255.
     */
    String[] texte = {
      "",
      KDictionary.getTranslation("1/8 Gas: Vollgas"),
      KDictionary.getTranslation("Bewegen und im Endausschlag halten"),
      KDictionary.getTranslation("Zurück in die Mitte"),
      KDictionary.getTranslation("2/8 Gas: Vollbremse"),
      KDictionary.getTranslation("Bewegen und im Endausschlag halten"),
      KDictionary.getTranslation("Zurück in die Mitte"),
      KDictionary.getTranslation("3/8 Lenkung: Links"),
      KDictionary.getTranslation("Bewegen und im Endausschlag halten"),
      KDictionary.getTranslation("Zurück in die Mitte"),
      KDictionary.getTranslation("4/8 Lenkung: Rechts"),
      KDictionary.getTranslation("Bewegen und im Endausschlag halten"),
      KDictionary.getTranslation("Zurück in die Mitte"), 
      KDictionary.getTranslation("5/8 K1: Links"),
      KDictionary.getTranslation("Bewegen und im Endausschlag halten"),
      KDictionary.getTranslation("Zurück in die Mitte"), 
      KDictionary.getTranslation("6/8 K1: Rechts"),
      KDictionary.getTranslation("Bewegen und im Endausschlag halten"),
      KDictionary.getTranslation("Zurück in die Mitte"), 
      KDictionary.getTranslation("7/8 K2: Hoch"),
      KDictionary.getTranslation("Bewegen und im Endausschlag halten"),
      KDictionary.getTranslation("Zurück in die Mitte"), 
      KDictionary.getTranslation("8/8 K2: Runter"),
      KDictionary.getTranslation("Bewegen und im Endausschlag halten"),
      KDictionary.getTranslation("Zurück in die Mitte"), 
      KDictionary.getTranslation("Einlernvorgang erfolgreich beendet!")
    };

    /**
     * The argument is not kept; the thread reaches the window through its enclosing instance.
     */
    public GetDebugDataThread(Assistant assistant) {
    }

    /**
     * Returns the pad hint for an id, or null. Mode "left" accepts only ids below 20 and "right"
     * only ids of 20 and up; any other mode skips that filter, while a null mode throws because
     * compareTo is called on it. Example: id 20 with "right" gives the Halten text and with "left"
     * gives null; id 15 with "left" gives Loslassen; id 16 gives null in every mode.
     */
    private String checkForPadStandardText(int id, String mode) {
      if (mode.compareTo("left") == 0 && id >= 20) {
        return null;
      }
      if (mode.compareTo("right") == 0 && id < 20) {
        return null;
      }
      if ((id == 14) || (id == 17) || (id == 20) || (id == 23)) {
        return KDictionary.getTranslation("Halten");
      }
      if ((id == 15) || (id == 18) || (id == 21) || (id == 24)) {
        return KDictionary.getTranslation("Loslassen");
      }
      return null;
    }

    /**
     * Turns the device status byte into the prompt for the current learning step: the high nibble
     * picks the channel (0 throttle, 1 steering, 2 K1, 3 K2) and the low nibble the step. Steps 3
     * and 7 name the two end positions, 5 and 8 ask to hold, 6 and 9 ask to return, and 1 reports
     * that the sticks were not centred. Any other step gives an empty string, as does a channel
     * above 3 on steps 3, 6, 7 and 9.
     */
    private String getInstructionText(int state) {
      // Checked first because its low nibble 0x0F matches no step and would give an empty string.
      if (state == 255) {
        return texte[texte.length - 1];
      }

      // Example: 0x27 gives channel 2 and step 7, so K1 with light mode 0x0D yields "K1: " plus
      // the translated Hupe drücken, and with any other mode "K1: " plus Rechts.
      int channel = state >> 4;
      int step = state & 0x0f;
      String prefix = "";
      // A channel above 3 leaves the prefix empty.
      switch (channel) {
        case 0:
          prefix = KDictionary.getTranslation("Gas:") + " ";
          break;
        case 1:
          prefix = KDictionary.getTranslation("Lenkung:") + " ";
          break;
        case 2:
          prefix = "K1: ";
          break;
        case 3:
          prefix = "K2: ";
          break;
      }
      switch (step) {
        case 1:
          // This error text ignores the channel and carries no prefix.
          return KDictionary.getTranslation("<html><center>Fehler: Es sind nicht alle Knüppel in der Mittelstellung!<br /> Führen Sie alle Knüppel in die Mittelstellung und starten Sie den Einlernvorgang erneut.</center></html>");
        case 3:
          switch (channel) {
            case 0:
              return prefix + KDictionary.getTranslation("Vollgas");
            case 1:
              return prefix + KDictionary.getTranslation("Links");
            case 2:
              // For these two light modes the prompt asks for a key press instead of a stick
              // direction.
              if (lightModeK1 == 0x09) {
                return prefix + KDictionary.getTranslation("Linke Taste drücken");
              } else if (lightModeK1 == 0x0D) {
                return prefix + KDictionary.getTranslation("Ebenentaste drücken");
              }
              return prefix + KDictionary.getTranslation("Links");
            case 3:
              if (lightModeK2 == 0x09) {
                return prefix + KDictionary.getTranslation("Linke Taste drücken");
              } else if (lightModeK2 == 0x0D) {
                return prefix + KDictionary.getTranslation("Ebenentaste drücken");
              }
              return prefix + KDictionary.getTranslation("Hoch");
          }
          return "";
        // Steps 5 and 8 show the same hold prompt, without a channel prefix.
        case 5:
          return KDictionary.getTranslation("Bewegen und im Endausschlag halten");
        // Throttle and steering only need to return to centre; in the two key modes, K1 and K2 ask
        // to release the key, with the prefix.
        case 6:
          switch (channel) {
            case 0:
            case 1:
              return KDictionary.getTranslation("Zurück in die Mitte");
            case 2:
              if ((lightModeK1 == 0x09) || (lightModeK1 == 0x0D)) {
                return prefix + KDictionary.getTranslation("Taste loslassen");
              }
              return KDictionary.getTranslation("Zurück in die Mitte");
            case 3:
              if ((lightModeK2 == 0x09) || (lightModeK2 == 0x0D)) {
                return prefix + KDictionary.getTranslation("Taste loslassen");
              }
              return KDictionary.getTranslation("Zurück in die Mitte");
          }
          return "";
        // Step 7 is the opposite end of step 3, for example Vollbremse after Vollgas, or the right
        // key after the left one.
        case 7:
          switch (channel) {
            case 0:
              return prefix + KDictionary.getTranslation("Vollbremse");
            case 1:
              return prefix + KDictionary.getTranslation("Rechts");
            case 2:
              if (lightModeK1 == 0x09) {
                return prefix + KDictionary.getTranslation("Rechte Taste drücken");
              } else if (lightModeK1 == 0x0D) {
                return prefix + KDictionary.getTranslation("Hupe drücken");
              }
              return prefix + KDictionary.getTranslation("Rechts");
            case 3:
              if (lightModeK2 == 0x09) {
                return prefix + KDictionary.getTranslation("Rechte Taste drücken");
              } else if (lightModeK2 == 0x0D) {
                return prefix + KDictionary.getTranslation("Hupe drücken");
              }
              return prefix + KDictionary.getTranslation("Runter");
          }
          return "";
        case 8:
          return KDictionary.getTranslation("Bewegen und im Endausschlag halten");
        // Step 9 repeats step 6 for the return after the second end position.
        case 9:
          switch (channel) {
            case 0:
            case 1:
              return KDictionary.getTranslation("Zurück in die Mitte");
            case 2:
              if ((lightModeK1 == 0x09) || (lightModeK1 == 0x0D)) {
                return prefix + KDictionary.getTranslation("Taste loslassen");
              }
              return KDictionary.getTranslation("Zurück in die Mitte");
            case 3:
              if ((lightModeK2 == 0x09) || (lightModeK2 == 0x0D)) {
                return prefix + KDictionary.getTranslation("Taste loslassen");
              }
              return KDictionary.getTranslation("Zurück in die Mitte");
          }
          return "";
      }
      return "";
    }

    /**
     * Sends the start command, then blocks the worker for about five seconds, adding one dot per
     * second to the label as a countdown. An interrupted sleep is logged and the countdown goes
     * on, so the wait can end early, but the flag below is still set.
     */
    private void showStartChannelLearning() {
      actionController.sendcmd(Commands.StartChannelLearning(), 15);
      cmdLabel.setText(KDictionary.getTranslation("Starte Einlernmodus") + " ");
      for (int i = 0; i < 5; i++) {
        try {
          sleep(1000);
        } catch (InterruptedException ex) {
          java.util.logging.Logger.getLogger(ChannelCalibratingAssistant.class.getName()).log(Level.SEVERE, null, ex);
        }
        cmdLabel.setText(cmdLabel.getText() + ".");
      }
      channelLearningStarted = true;
    }

    /**
     * Sends the stop command only if the start step completed; the button label goes back to
     * Weiter either way.
     */
    private void showStopChannelLearning() {
      if (channelLearningStarted) {
        actionController.sendcmd(Commands.StopChannelLearning(), 15);
      }
      jButton1.setText(KDictionary.getTranslation("Weiter"));
    }

    /**
     * Shows the error text followed by three dots over about three seconds, then resets the button
     * label; it neither stops learning nor closes the window.
     */
    private void unknownError() {
      cmdLabel.setText(KDictionary.getTranslation("Unbekannter Fehler"));
      for (int i = 0; i < 3; i++) {
        try {
          sleep(1000);
        } catch (InterruptedException ex) {
          java.util.logging.Logger.getLogger(ChannelCalibratingAssistant.class.getName()).log(Level.SEVERE, null, ex);
        }
        cmdLabel.setText(cmdLabel.getText() + ".");
      }
      jButton1.setText(KDictionary.getTranslation("Weiter"));
    }

    /**
     * Stops learning and disposes the window when either the thread's interrupt status or the
     * interrupted field is set; otherwise it does nothing.
     */
    private void checkIfThreadIsInterrupted() {
      if (isInterrupted() || interrupted) {
        showStopChannelLearning();
        dispose();
      }
    }

    /**
     * Prepares the device, reads the K1/K2 light modes, then loops until stopped. Each pass
     * requests live channel data, updates the sliders and systemStatus, and reruns the page logic
     * only when the page, the status or the click count changed. Pages that end with continue
     * advance on their own on the next pass; pages that break wait for a click, which moves the
     * counter by one.
     */
    @Override
    public void run() {
      try {
        // Local page counter starting at the welcome page -2; it shadows the outer field.
        // menuStatusOld starts at 0, so the first pass always differs and shows the welcome page.
        int menuStatus = -2;
        int menuStatusOld = 0;
        int systemStatus = 0;
        int systemStatusOld = 0;
        JSlider[] sliders = {jSlider1, jSlider2, jSlider3, jSlider4};

        // Stops any learning still running before the wizard starts.
        actionController.sendcmd(Commands.StopChannelLearning(), 15);
        // Pinging stays off while the loop polls, and it is re-enabled when run ends, also after an
        // exception.
        actionController.disablePing();

        // The K1 mode comes from the first global setting present, tried in the order 0x79, 0x9A,
        // 0xC6. If none exists, getIntValue throws, and the outer catch shows the error and ends run.
        SingleValue sv = actionController.deviceMap.getDevice(1).getGlobalSetting(0x79);
        if (sv == null) {
          sv = actionController.deviceMap.getDevice(1).getGlobalSetting(0x9A);
          if (sv == null) {
            sv = actionController.deviceMap.getDevice(1).getGlobalSetting(0xC6);
          }
        }
        lightModeK1 = sv.getIntValue();

        // K2 is tried the same way with 0x79, 0x9B and 0xC7; since both lookups start at 0x79, a
        // device that has that setting gives K1 and K2 the same mode.
        sv = actionController.deviceMap.getDevice(1).getGlobalSetting(0x79);
        if (sv == null) {
          sv = actionController.deviceMap.getDevice(1).getGlobalSetting(0x9B);
          if (sv == null) {
            sv = actionController.deviceMap.getDevice(1).getGlobalSetting(0xC7);
          }
        }
        lightModeK2 = sv.getIntValue();

        BasicAlgorithms.startIO(false);
        // The timeout of 16 holds for the whole loop and is set back to 8 at the end of run.
        actionController.setTimeOut(16);
        // Apart from the waits in showStartChannelLearning and at status 0xFF, the loop does not
        // sleep between polls; the 100 ms sleep below runs once, after the loop.
        while ((!isInterrupted()) && (!interrupted)) {
          // Copies the status seen in the previous pass, so the change test further down compares
          // this pass's parsed status with the last one.
          if (systemStatus != systemStatusOld) {
            systemStatusOld = systemStatus;
          }

          try {
            // The request and the parse share one try: a failed send or a malformed reply skips
            // the rest of the pass, leaving labels and page as they were, and the next request
            // follows at once.
            actionController.sendcmdSilent(Commands.GetLiveDataChannelLearning(true), 15, true);

            ReceivedDataParser rdp = new ReceivedDataParser(actionController.receivedData);

            // Each record is a tag byte, a length byte and that many data bytes; every branch must
            // consume exactly its data bytes, or the next tag is read from the wrong position.
            while (rdp.next()) {
              int tag = rdp.getByte();
              int length = rdp.getByte();
              switch (tag) {
                case 0x61: { // Liveanzeige Kanäle
                  // length/2 words follow; all are read to keep the position, but only the first
                  // four reach the sliders, in the order throttle, steering, K1, K2.
                  for (int i = 0; i < (length / 2); i++) {
                    int value = 0;
                    value = rdp.getWord();
                    // Raw values above 750 are shifted by 1500 to a signed offset: 1000 gives
                    // -500, 1500 gives 0 and 2000 gives 500, matching the sliders' -500..500
                    // range; raw values up to 750 are kept, and JSlider clamps them to its range.
                    if (value > 750) {
                      value = value - 1500;
                    }
                    if (i < 4) {
                      sliders[i].setValue(value);
                    }
                  }
                  break;
                }
                case 0x02: { // Systemstatus
                  // Tag 0x02 carries the status byte directly; the 0xE1 branch below takes it from
                  // the second of two data bytes and discards the first.
                  systemStatus = rdp.getByte();
                  break;
                }
                case 0xE1: { // MenuStatus und DeviceNumber
                  rdp.getByte();
                  systemStatus = rdp.getByte();
                  break;
                }
                default: { // unbekannter Tag: Daten überspringen
                  for (int i = 0; i < length; i++) {
                    rdp.getByte();
                  }
                }
              }
            }

          } catch (Exception ex) {
            continue;
          }

        
          // Shown as two hex fields; negative pages print as eight hex digits, so page -2 with
          // status 0 gives FFFFFFFE/00, while page 9 with status 0x23 gives 09/23.
          hexStatusLabel.setText(String.format("%02X/%02X", menuStatus, systemStatus));
          
          // Page logic runs only on a change, so a page that sets text and breaks is not redrawn
          // each pass. button1PressedOld is synced before the switch, and resetting button1Pressed
          // to 0 after a click makes the next pass differ again, which shows the new page.
          if ((menuStatusOld != menuStatus) || (systemStatusOld != systemStatus) || (button1PressedOld != button1Pressed)) {
            menuStatusOld = menuStatus;
            button1PressedOld = button1Pressed;

            // Path through the pages: -2 welcome, -1 wait, 0 light modes, 1 wait, 2 pad check, 3
            // wait for pad setup (pad mode only), 4 jump to 6, 6 centre prompt, 7 wait, 8 start
            // learning, 9 follow the device status, 10 stop, 11 done.
            switch (menuStatus) {
              case -2: // Start
                cmdLabel.setText(KDictionary.getTranslation("<html><center>Willkommen beim Einlernassistenten.<br /><br />Bitte befolgen Sie alle Anweisungen genau und gewissenhaft.<br />Im rechten Feld finden Sie zusätzliche Informationen.<br /><br />Bitte drücken Sie \"Weiter\"</center></html>"));
                descriptionLabel.setText(KDictionary.getTranslation("<html><br /><br />Stellen Sie alle Trimmer und Kanaleinstellungen Ihres Fernsteuersenders VOR dem Einlernvorgang korrekt ein und lassen Sie diese möglichst unverändert.</html>"));
                // The button is enabled only here, once the welcome text is shown.
                menuStatus++;
                jButton1.setEnabled(true);
                continue;

              case -1:
                break;

              case 0: // Startseite mit eingebauten geänderten Lichtmodi
                cmdLabel.setText(String.format(KDictionary.getTranslation("<html><center>Gewählter Modus K1:   %s<br /><br />Gewählter Modus K2:   %s<br /><br />Bitte drücken Sie \"Weiter\"</center></html>"),
                                              ValueInfoMap.translateLightMode(lightModeK1),
                                              ValueInfoMap.translateLightMode(lightModeK2)));
                descriptionLabel.setText(KDictionary.getTranslation("<html><br /><br />Wenn Sie das System mit unseren Pads steuern wollen, stellen Sie bitte VOR dem Einlernen der Kanäle die Belegung K1 oder K2 auf Pad Grund- oder Zusatzfunktionen.</html>"));
                menuStatus++;
                continue;

              case 1:
                break;

              case 2: // Überprüfen, ob Pads konfiguriert sind
                // 9 is the pad mode; with any other mode the page jumps by two to 4, skipping the
                // pad instruction page 3.
                if ((lightModeK1 == 9) || (lightModeK2 == 9)) { // eine oder beide Belegungen sind Padmodus
                  cmdLabel.setText(KDictionary.getTranslation("<html><center>Bringen Sie das Pad/die Pads in den Einlernmodus<br />Drücken Sie die beiden oberen rechten Tasten kurz gleichzeitig (Am besten Sie drücken vorher die rechte und dann die linke Taste dazu).<br />Wenn Sie danach eine der beiden Tasten drücken, muss der entsprechende Kanal unten ausschlagen, so lange die Taste gedrückt ist. Wenn Sie beide Pads an einen Kanal angeschlossen haben, muss nur eines der beiden Pads in den Einlernmodus gebracht werden.</center)/html>"));
                  menuStatus++;
                } else {
                  menuStatus++;
                  menuStatus++;
                }
                continue;

              case 3: // Einlernmodus Pads
                break;

              case 4:
                // Adds two, so the next pass shows page 6; page 5 is not visited on this path.
                menuStatus++;
                menuStatus++;
                continue;

              case 5:
                break;

              case 6: // Mittelstellung Poti

                cmdLabel.setText(KDictionary.getTranslation("<html><center>Bringen Sie nun alle Kanäle in deren Mittelstellungen.<br /><br />Bitte drücken Sie \"Weiter\".</center></html>"));
                menuStatus++;
                continue;

              // Adds the warning next to the centre prompt still on screen and waits for a click
              // before page 8.
              case 7: // Hinweis, dass sich die Mittelstellungen nicht mehr ändern dürfen

                descriptionLabel.setText(KDictionary.getTranslation("<html><br /><br />Werden die Mittelstellungen nach dem Einlernen der Kanäle verändert werden, kann es passieren, dass sich Schwellwerte verschieben und manche Funktionen nicht mehr exakt schalten, wie zB das Bremslicht oder die Rückfahrscheinwerfer.</html>"));
                break;

              case 8: // Einlernmodus starten
                descriptionLabel.setText(KDictionary.getTranslation("<html><br /><br />Der Lichtassistent wird nun neu gestartet, Mittelstellungen übernommen und der Einlernmodus gestartet.</html>"));
                jButton1.setText(KDictionary.getTranslation("Abbrechen"));
                // The worker blocks here for about five seconds without polling; the button
                // already reads Abbrechen, so a click in that time is counted and taken as a
                // cancel on page 9.
                showStartChannelLearning();
                menuStatus++;
                continue;

              // Page 9 reruns on every status change, and a click here cancels by moving to page
              // 10. The side text is chosen by the low nibble: 9 gives the return-to-centre hint,
              // 5 and 8 the two LED hints, and any other value a blank text.
              case 9: // Einlernmodus

                if (button1Pressed > 0) {
                  menuStatus++;
                  button1Pressed = 0;
                }
                cmdLabel.setText(getInstructionText(systemStatus));
                if ((systemStatus & 0x0f) == 0x09) {
                  descriptionLabel.setText(KDictionary.getTranslation("<html><br /><br />Sollte sich der Knüppel bereits in der Mittelstellung befinden und noch immer \"Zurück in die Mitte\" angezeigt werden, bewegen Sie den Knüppel bitte leicht um die Mittelstellung. Bei manchen Fernsteuersendern sind die Nullpunkte nicht sonderlich genau.</html>"));
                } else if ((systemStatus & 0x0f) == 0x05) {
                  descriptionLabel.setText(KDictionary.getTranslation("<html><br /><br />Die rote LED am KLM flackert schnell, bis keine größeren Werte mehr gefunden werden.</html>"));
                } else if ((systemStatus & 0x0f) == 0x08) {
                  descriptionLabel.setText(KDictionary.getTranslation("<html><br /><br />Die rote LED am KLM flackert etwas langsamer, bis keine kleineren Werte mehr gefunden werden.</html>"));
                } else {
                  descriptionLabel.setText("<html><br /><br /></html>");
                }
                // 0xFF ends learning; the one-second sleep keeps the final message visible before
                // page 10 stops learning.
                if (systemStatus == 0xFF) {
                  sleep(1000);
                  menuStatus = 10;
                }
                continue;

              // Reached by a click on page 9 or by status 0xFF; sends the stop command through
              // showStopChannelLearning.
              case 10: // Beendet, Einlernmodus stoppen
                showStopChannelLearning();
                menuStatus++;
                continue;

              // Final page: the button is disabled, so only closing the window ends the loop.
              case 11: // Fertig, Fenster schließen.
                if ((lightModeK1 == 9) || (lightModeK2 == 9)) {
                  cmdLabel.setText(KDictionary.getTranslation("<html><center>Beenden Sie den Einlernmodus des/der Pads: Drücken Sie erneut die beiden oberen rechten Tasten. Wenn Sie danach eine der Tasten drücken, muss der entsprechende Kanal zucken und wieder in die Mittelstellung zurückspringen.<br /><br />Einlernmodus beendet. Bitte schließen Sie das Fenster.</center)/html>"));
                } else {
                  cmdLabel.setText(KDictionary.getTranslation("<html><center>Einlernmodus beendet. Bitte schließen Sie das Fenster.</center></html>"));
                }
                jButton1.setEnabled(false);
                continue;

              default:
                continue;
            }

            // Reached only by pages that break: one click, however many were counted, moves the
            // page by one.
            if (button1Pressed > 0) {
              menuStatus++;
              button1Pressed = 0;
            }
          }
        }
        // Runs once after the loop. If the loop ended through Thread.interrupt, this sleep throws
        // at once and clears the interrupt status, so the error text is shown and the check below
        // relies on the interrupted field.
        try {
          Thread.sleep(100);
        } catch (InterruptedException ex) {
          logger.info("Channelcalibrating: Catched exception ChannelCalibrating");
          ex.printStackTrace();
          unknownError();
        }

        // The loop ends only when a stop flag is set, so this normally sends the stop command if
        // learning had started and then disposes the window.
        checkIfThreadIsInterrupted();
      } catch (Exception ex) {
        ex.printStackTrace();
        unknownError();
      }
      // Also puts the timeout back to 8 from the 16 set before the loop.
      actionController.enablePing();
      actionController.setTimeOut(8);
    }
  }

  /**
   * Initializes the form's components.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    // Creates the components the worker writes to: cmdLabel for the main prompt, descriptionLabel
    // for side hints, hexStatusLabel for page and status, jButton1 for Weiter/Abbrechen, and four
    // sliders for channel values.
    jSplitPane1 = new javax.swing.JSplitPane();
    jPanel1 = new javax.swing.JPanel();
    commentPanel = new javax.swing.JPanel();
    cmdLabel = new javax.swing.JLabel();
    deviceSelectionPanel = new javax.swing.JPanel();
    jButton1 = new javax.swing.JButton();
    hexStatusLabel = new javax.swing.JLabel();
    propPanel = new javax.swing.JPanel();
    jSlider1 = new javax.swing.JSlider();
    jSlider2 = new javax.swing.JSlider();
    jSlider3 = new javax.swing.JSlider();
    jSlider4 = new javax.swing.JSlider();
    jLabel2 = new javax.swing.JLabel();
    jLabel3 = new javax.swing.JLabel();
    jLabel4 = new javax.swing.JLabel();
    jLabel5 = new javax.swing.JLabel();
    jPanel2 = new javax.swing.JPanel();
    descriptionLabel = new javax.swing.JLabel();

    // Closing disposes the window, while formWindowClosing sets the worker's stop flag.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle("Kanäle einlernen");
    setName("Form"); // NOI18N
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent evt) {
        formWindowClosing(evt);
      }
    });
    getContentPane().setLayout(new javax.swing.BoxLayout(getContentPane(), javax.swing.BoxLayout.Y_AXIS));

    // The left side, 700 px wide, holds the prompt area above the slider panel; the right side
    // holds the description text.
    jSplitPane1.setDividerLocation(700);
    jSplitPane1.setName("jSplitPane1"); // NOI18N

    jPanel1.setName("jPanel1"); // NOI18N
    jPanel1.setOpaque(false);
    jPanel1.setLayout(new javax.swing.BoxLayout(jPanel1, javax.swing.BoxLayout.PAGE_AXIS));

    commentPanel.setBackground(new java.awt.Color(221, 221, 255));
    commentPanel.setName("commentPanel"); // NOI18N
    commentPanel.setOpaque(false);
    commentPanel.setPreferredSize(new java.awt.Dimension(690, 350));

    cmdLabel.setBackground(new java.awt.Color(221, 221, 255));
    cmdLabel.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
    cmdLabel.setHorizontalAlignment(SwingConstants.CENTER);
    cmdLabel.setName("cmdLabel"); // NOI18N
    cmdLabel.setPreferredSize(new java.awt.Dimension(690, 350));

    deviceSelectionPanel.setBackground(new java.awt.Color(231, 237, 249));
    deviceSelectionPanel.setName("deviceSelectionPanel"); // NOI18N
    deviceSelectionPanel.setOpaque(false);
    deviceSelectionPanel.setPreferredSize(new java.awt.Dimension(700, 50));
    deviceSelectionPanel.setLayout(new java.awt.GridBagLayout());

    jButton1.setText(KDictionary.getTranslation("Weiter"));
    jButton1.setName("jButton1"); // NOI18N
    jButton1.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButton1ActionPerformed(evt);
      }
    });
    // jButton1 and hexStatusLabel share cell 0,0; the 300 px side insets keep the button centred,
    // while the label is anchored to the bottom right corner.
    java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets = new java.awt.Insets(10, 300, 10, 300);
    deviceSelectionPanel.add(jButton1, gridBagConstraints);

    hexStatusLabel.setName("hexStatusLabel"); // NOI18N
    hexStatusLabel.setPreferredSize(new java.awt.Dimension(80, 14));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
    deviceSelectionPanel.add(hexStatusLabel, gridBagConstraints);

    javax.swing.GroupLayout commentPanelLayout = new javax.swing.GroupLayout(commentPanel);
    commentPanel.setLayout(commentPanelLayout);
    commentPanelLayout.setHorizontalGroup(
            commentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(deviceSelectionPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 709, Short.MAX_VALUE)
            .addComponent(cmdLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 709, Short.MAX_VALUE));
    commentPanelLayout.setVerticalGroup(
            commentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, commentPanelLayout.createSequentialGroup()
                                                                          .addComponent(cmdLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 0, Short.MAX_VALUE)
                                                                          .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                          .addComponent(deviceSelectionPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)));

    jPanel1.add(commentPanel);

    propPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(KDictionary.getTranslation("Prop Werte")));
    propPanel.setMinimumSize(new java.awt.Dimension(200, 63));
    propPanel.setName("propPanel"); // NOI18N
    propPanel.setOpaque(false);
    propPanel.setPreferredSize(new java.awt.Dimension(700, 400));
    propPanel.setLayout(new java.awt.GridBagLayout());

    // -500..500 matches the offset range produced in run from raw values above 750.
    jSlider1.setMaximum(500);
    jSlider1.setMinimum(-500);
    jSlider1.setOrientation(javax.swing.JSlider.VERTICAL);
    jSlider1.setPaintTicks(true);
    jSlider1.setToolTipText("Gas");
    jSlider1.setName("jSlider1"); // NOI18N
    jSlider1.setOpaque(false);
    jSlider1.setPreferredSize(new java.awt.Dimension(60, 300));
    // Columns 0 to 3 of row 1 hold the throttle, steering, K1 and K2 sliders under their labels in
    // row 0, the same order as the sliders array in run.
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
    propPanel.add(jSlider1, gridBagConstraints);

    jSlider2.setMaximum(500);
    jSlider2.setMinimum(-500);
    jSlider2.setOrientation(javax.swing.JSlider.VERTICAL);
    jSlider2.setPaintTicks(true);
    jSlider2.setName("jSlider2"); // NOI18N
    jSlider2.setOpaque(false);
    jSlider2.setPreferredSize(new java.awt.Dimension(60, 300));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
    propPanel.add(jSlider2, gridBagConstraints);

    jSlider3.setMaximum(500);
    jSlider3.setMinimum(-500);
    jSlider3.setOrientation(javax.swing.JSlider.VERTICAL);
    jSlider3.setPaintTicks(true);
    jSlider3.setName("jSlider3"); // NOI18N
    jSlider3.setOpaque(false);
    jSlider3.setPreferredSize(new java.awt.Dimension(60, 300));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
    propPanel.add(jSlider3, gridBagConstraints);

    jSlider4.setMaximum(500);
    jSlider4.setMinimum(-500);
    jSlider4.setOrientation(javax.swing.JSlider.VERTICAL);
    jSlider4.setPaintTicks(true);
    jSlider4.setName("jSlider4"); // NOI18N
    jSlider4.setOpaque(false);
    jSlider4.setPreferredSize(new java.awt.Dimension(60, 300));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
    propPanel.add(jSlider4, gridBagConstraints);

    jLabel2.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
    jLabel2.setText(KDictionary.getTranslation("Gas"));
    jLabel2.setName("jLabel2"); // NOI18N
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 12, 0);
    propPanel.add(jLabel2, gridBagConstraints);

    jLabel3.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
    jLabel3.setText(KDictionary.getTranslation("Lenkung"));
    jLabel3.setName("jLabel3"); // NOI18N
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 12, 0);
    propPanel.add(jLabel3, gridBagConstraints);

    jLabel4.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
    jLabel4.setText("K1");
    jLabel4.setName("jLabel4"); // NOI18N
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 12, 0);
    propPanel.add(jLabel4, gridBagConstraints);

    jLabel5.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
    jLabel5.setText("K2");
    jLabel5.setName("jLabel5"); // NOI18N
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 12, 0);
    propPanel.add(jLabel5, gridBagConstraints);

    jPanel1.add(propPanel);
    propPanel.getAccessibleContext().setAccessibleName("Prop Werte");

    jSplitPane1.setLeftComponent(jPanel1);

    jPanel2.setName("jPanel2"); // NOI18N
    jPanel2.setOpaque(false);

    // Top alignment keeps short hints at the top of the tall right-hand panel.
    descriptionLabel.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
    descriptionLabel.setVerticalAlignment(SwingConstants.TOP);
    descriptionLabel.setName("descriptionLabel"); // NOI18N

    javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
    jPanel2.setLayout(jPanel2Layout);
    jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                              .addContainerGap()
                              .addComponent(descriptionLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 312, Short.MAX_VALUE)
                              .addContainerGap()));
    jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                                                                          .addContainerGap()
                                                                          .addComponent(descriptionLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 348, Short.MAX_VALUE)
                                                                          .addContainerGap()));

    jSplitPane1.setRightComponent(jPanel2);

    getContentPane().add(jSplitPane1);

    pack();
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Runs on the Swing event thread and only counts the click; the worker reads and clears the
   * count.
   */
  private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
    button1Pressed++;
  }//GEN-LAST:event_jButton1ActionPerformed

  /**
   * The worker sees the flag at its next loop check, then sends the stop command if learning had
   * started.
   */
  private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
    thread.interrupted = true;
  }//GEN-LAST:event_formWindowClosing

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JLabel cmdLabel;
  private javax.swing.JPanel commentPanel;
  private javax.swing.JLabel descriptionLabel;
  private javax.swing.JPanel deviceSelectionPanel;
  private javax.swing.JLabel hexStatusLabel;
  private javax.swing.JButton jButton1;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JLabel jLabel3;
  private javax.swing.JLabel jLabel4;
  private javax.swing.JLabel jLabel5;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JPanel jPanel2;
  private javax.swing.JSlider jSlider1;
  private javax.swing.JSlider jSlider2;
  private javax.swing.JSlider jSlider3;
  private javax.swing.JSlider jSlider4;
  private javax.swing.JSplitPane jSplitPane1;
  private javax.swing.JPanel propPanel;
  // End of variables declaration//GEN-END:variables
  
  GetDebugDataThread thread;
}
