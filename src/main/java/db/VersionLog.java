/*
 * Holds the program's release notes and a table of last shipped firmware versions as static
 * strings, and turns them into HTML fragments passed piece by piece to logger.direct.
 * getVersionInfo picks the newest release from newVersionLog, writes a title, one bullet per note
 * of that release and a download heading, then calls checkLastSwVersions. That method looks up
 * each listed firmware through SoftwareVersions and adds a list of those whose stored version is
 * higher. getCurrentVersion separately reads the leading release label of versionLogGerman. The
 * shown code only reads these strings, and the newest release must stay at the front of each log.
 */
package db;

import Control.ActionController;
import Control.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

import types.Software;

/**
 * Every member is static, so callers use the class directly without creating an instance.
 */
public class VersionLog {
	
	 /**
	  * Obtained under ActionController's class name, not VersionLog's; each HTML fragment in this
	  * class is written through its direct method.
	  */
	 public static Logger logger = Logger.getLogger(ActionController.class.getName());
	
	/**
	 * Release labels with short German notes, newest first. getCurrentVersion reads only the text
	 * before the first colon, so the current label (2020.4 here) must head this string. The
	 * separators between later entries vary, and the shown methods do not parse them.
	 */
	static String versionLogGerman = ("2020.4: "
										+"2020.3.1: "
										+"2020.3: "
										+"2020.2: "
										+"2020.1.1: "
										+"2020.1: "
										+"2019.4: "
										+"2019.3.1: "
										+"2019.3: "
										+"2019.1.2: "
										+"2019.1.1: "
										+"2019.1: "
										+"2018.4: "
										+";2018.3.1: "
										+";2018.3.2: "
										+";2018.3: "
										+";2018.2: "
										+";2018.1.3: "
										+";2018.1.2: "
										+";2018.1.1: "
										+";2018.1: "
										+";2017.4: "
										+";2017.3.1: "
										+";2017.3: "
										+";3.06beta: "
										+";V3.05beta: "
										+";V3.04beta: "
										+";V3.03beta: "
										+";V3.02beta: "
										+"; V3.01: "
										+"; V3.00: "
										+"; V2.41.0: Neue Firmware für Lichtmodule, Fehler behoben mit neuen Funktionen"
										+"; V2.40.2: Interims version"
										+"; V2.40.1: Interims version"
										+"; V2.40.0: Kanäle einlernen und LiveDaten verbessert"
										+"; V2.39.0: Grundlegende Weiterentwicklungen"
										+"; V2.38.0: Grundlegende Weiterentwicklungen"
										+"; V2.37.0: LiveDataLog eingebaut, Problem mit USB Interface behoben, MFU Modus reaktiviert"
										+"; V2.36.0: Neue, verbesserte Firmware für KLM"
										+"; V2.35.0: Copy/Paste Verhalten verbessert"
										+"; V2.34.0: Farbgebung und Bedienung verbessert, Neue KLM 4/12 Firmware"
										+"; V2.33.0: Actros Werkseinstellungen korrigiert"
										+"; V2.32.2: KLB 8/20 hinzugefügt, RestoreFactorySettings kann nun auch globale Einstellungen setzen."
										+"; V2.32.1: MAN Werkseinstellungen korrigiert, 'Aus' Anzeige korrigiert"
										+"; V2.32.0: Symbolleiste eingebaut"
										+"; V2.31.0: Einlernvorgang verbessert"
										+"; V2.30.2: Bugfix Geräteinformationsassistent"
										+"; V2.30.1: Neue Software Versionen für Lichtassistent und Infrarot"
										+"; V2.30.0: Zusatzfunktionen erweitert (der halbe Knüppelweg steuert ebenfalls Funktionen)"
										+"; V2.29.0: Analysiere System Assistent verbessert"
										+"; V2.28.0: Threading verbessert"
										+"; V2.27.0: Logging erweitert"
										+"; V2.26.0: Grundlegende Verbesserungen"
										+"; V2.25.0: Zweite Belegung gefixt, LiveDaten und Systemeinstellungen umgebaut und optimiert"
										+"; V2.24.0: Generelle Überarbeitung"
										+"; V2.23.0: Generelle Überarbeitung"
										+"; V2.22.0: Generelle Überarbeitung"
										+"; V2.21.0: Verbesserungen der Anzeige des Startbildschirms"
										+"; V2.20.0: Kleinere Verbesserungen"
										+"; V2.19.0: Verbesserungen im Updateprozess"
										+"; V2.18.0: ControlPanel kann nun beschädigte Module finden und reparieren"
										+"; V2.17.0: System Analyse Assistent implementiert"
										+"; V2.16.0: Probleme auf 64Bit Rechnern gelöst"
										+"; V2.15.0: Weiterentwicklung: Neuer StartScreen, weitere LiveData Funktionalitäten "
										 +"V2.14.0: Diverse Bugfixes "
										 +"V2.13.0: Live Data eingeführt, Diverse Verbesserungen "
										 +"V2.12.0: Fehlerbehebung im Updateprozess "
										 +"V2.11.0: Neuer Startschirm "
										 +"V2.10.0: Grundlegene Weiterntwicklungen "
										 +"V2.08.0 beta: Menüpunkt \"Globale Einstellungen eingeführt\"\n" +
											"V2.07.0 beta: Menü \"Ralmetra\" eingeführt und Menüpunkt Geräteinformationen erstellt.\n" +
											"V2.06.0: COM Port Selektion korrigiert, wurde früher ignoriert");
	
	
	/**
	 * English wording of the release notes, newest first.
	 */
	static String versionLogEnglish = ("2020.4: "
			+"2020.3.1: "
			+"2020.3: "
			+"2020.2: "
			+"2020.1.1: "
			+"2020.1: "
			+"2019.4: "
			+"2019.3: "
			+"2019.1.2: "
			+"2019.1.1: "
			+"2019.1: "
			+"2018.4: "
			+";2018.3.2: "
			+";2018.3.1: "
			+";2018.3: "
			+";2018.2: "
			+";2018.1.3: "
			+";2018.1.2: "
			+";2018.1.1: "
			+";2018.1: "
			+";2017.4: "
			+";2017.3.1: "
			+";2017.3: "
			+";V3.06beta: "
			+";V3.05beta: "
			+";V3.04beta: "
			+";V3.03beta: "
			+";V3.02beta: "
			+"; V3.01: "
			+"; V3.00: "
			+"; V2.41.0: New Firmware for light modules, fixed bug with new functions"
			+"; V2.40.2: Interim checkin"
			+"; V2.40.1: Interim checkin"
			+"; V2.40.0: Channel calibration and live data assistant improved"
			+"; V2.39.0: Overall improvements"
			+"; V2.38.0: Overall improvements"
			+"; V2.37.0: LiveDataLog built, USB Interface problem solved, MFU mode reactivated"
			+"; V2.36.0: New, improved firmware for KLM"
			+"; V2.35.0: Copy/Paste handling improved"
			+"; V2.34.0: Color and usability improved, new KLM 4/12 Firmware"
			+"; V2.33.0: Actros Factory settings fixed"
			+"; V2.32.2: KLB 8/20 added, RestoreFactorySettings is now able to set also global settings"
			+"; V2.32.1: MAN factory settings fixed, 'Off' status fixed"
			+"; V2.32.0: Button bar introduced"
			+"; V2.31.0: Channel calibration improved"
			+"; V2.30.2: Bugfix with DeviceInfo assistant"
			+"; V2.30.1: Neue software versions for lichtassistant and infrared"
			+"; V2.30.0: Additional functions extended (half way control)"
			+"; V2.29.0: Analyse System Assistant improved"
			+"; V2.28.0: Threading improved"
			+"; V2.27.0: Logging reenabled"
			+"; V2.26.0: General improvements"
			+"; V2.25.0: Second function fixed, LiveData and SytemSetting improved"
			+"; V2.24.0: General improvements"
			+"; V2.23.0: General improvements"
			+"; V2.22.0: General improvements"
			+"; V2.21.0: Improvements of the start screen"
			+"; V2.20.0: Small improvements"
			+"; V2.19.0: Improvements with update process"
			+"; V2.18.0: ControlPanel is now able to find and repair damaged modules"
			+"; V2.17.0: System analysis assistant implemented"
			+"; V2.16.0: Problems on 64Bit machines solved "
			+";V2.15.0: Further development: new startscreen, further LiveData functionalities "
			 +"V2.14.0: Several bugfixes "
			 +"V2.13.0: Live Data introduced, various improvements "
			 +"V2.12.0: Bugfix for the update process "
			 +"V2.11.0: New startscreen "
			 +"V2.10.0: Overall enhancements "
			 +"V2.08.0 beta: Menu entry \"Global Settings\" introduced\n" +
				"V2.07.0 beta: Menu \"Assistents\" introduced and menu entry Device informations created.\n" +
				"Corrected COM Port selection, was previously ignored");

	/**
	 * Release notes for getVersionInfo, stored as records joined by '++', each record being a
	 * release label, '::' and one note. Records with nothing after '::' act as blank separators
	 * and are skipped, as is the '$Log' record, whose label matches no release. Only the text
	 * between the first and second '::' is printed, so a note must not itself contain '::'.
	 */
	static String newVersionLog = ("++2020.4::"
			+ "++$Log: VersionLog.java,v $"
			+ "++2020.4::Revision 1.12  2020/11/14 17:15:16  devuser"
			+ "++2020.4::Darstellungsproblem behoben"
			+ "++2020.4::ControlPanel stürzt nicht mehr ab, wenn ein Modul nicht mehr verfügbar ist"
			+ "++2020.4::Lichthupenproblem beim KLM 4/16 behoben"
			+"++2020.3.2::"
			+"++2020.3.2::Laden, anzeigen und updaten von älteren Modulen (V3.xx) ermöglicht."
			+ "++2020.3.1::Revision 1.11  2020/08/25 14:16:40  devuser"
			+ "++2020.3.1::Bugfix: Firmware check"
			+ "++2020.3.1::KLM 4/16 V4.19 Firmware inkludiert"
			+"++2020.3.1::"
			+ "++2020.3::Revision 1.10  2020/08/25 11:57:53  devuser"
			+ "++2020.3::Verfügbarkeitscheck implementiert (grüner Punkt schaltet auf rot, wenn das Modul abgesteckt wird)"
			+ "++2020.3::Mehrsprachigkeit implementiert"
			+ "++2020.3::Datei \"Öffnen\", \"Speichern\", \"Speichern unter\" Buttons hinzugefügt & Bugs gelöst"
			+ "++2020.3::Firmware Updates sind nun losgelöst von der ControlPanel Version"
			+ "++2020.3::Bugfix KLM 4/16: hat nicht immer alle Steuerinformationen an den Bus geschickt"
			+ "++2020.3::Bugfix Beleuchtungsplatinen und KLB: Ausgänge hatten teilweise ein \"Übersprechen\", weswegen manche Effekte nicht sauber liefen."
			+ "++2020.3::Zahlreiche Verbesserungen für den KLM 4/16, Beleuchtungsplatinen und Infrarotempfänger"
			+"++2020.2::"
			+ "++2020.2::Revision 1.9  2020/05/29 18:11:46  devuser"
			+ "++2020.2::Mehrsprachigkeit implementiert"
			+ "++2020.2::Datei \"Öffnen\", \"Speichern\", \"Speichern unter\" Buttons hinzugefügt & Bugs gelöst"
			+ "++2020.2::Online Verzeichnis hinzugefügt"
			+"++2020.2::"
			+ "++2020.1::Revision 1.8  2020/01/11 16:30:10  devuser"
			+ "++2020.1::Anzeigeproblem behoben (Felder wurden immer größer)"
			+ "++2020.1::USB Interface kann nun Beleuchtungsplatinen ohne KLM konfigurieren"
			+ "++2020.1::"
			+ "++2019.3.1::Revision 1.7  2019/09/18 13:41:41  devuser"
			+ "++2019.3.1::Neue Fotos für Volvo FH16"
			+ "++2019.3.1::Bugfix: Werkseinstellungen setzen für Systemeinstellungen"
			+ "++2019.3.1::"
			+ "++2019.3::Revision 1.6  2019/08/17 15:28:28  devuser"
			+ "++2019.3::Verbesserungen in der Kommunikation"
			+ "++2019.3::Neue Firmwareversionen fuer KLM"
			+ "++2019.3::"
			+ "++2019.1.2::Revision 1.4  2019/04/20 12:20:07  devuser"
			+ "++2019.1.2::Kanal einlernen in den LiveDaten implementiert"
			+ "++2019.1.2::Neue Firmware Versionen für KLM 4/16, KLM 4/12-500 und KLM 4/0"
			+ "++2019.1.2::"
			+ "++2019.1.2::Revision 1.3  2019/03/29 12:29:39  devuser"
			+ "++2019.1.2::Beschädigte Module Problem behoben"
			+ "++2019.1.2::"
			+ "++2019.1::Revision 1.2  2019/03/13 16:19:59  devuser"
			+ "++2019.1::KLM 4/16 und KLM 4/16 Schaltausgänge bzw"
			+ "++2019.1::KIEB 6/2/2 und KIEB 6/2/2 Schaltausgänge werden nur mehr als ein Modul angezeigt"
			+ "++2019.1::Zahlreiche Firmware Versionen für Beleuchtungsplatinen, KIEB, KLM, etc"
			+ "++2019.1::Lichthupe Fehler behoben"
			+ "++2019.1::Alles Ein/Aus Fehler behoben"
			+ "++2019.1::Padunterstützung verbessert"
			+ "++2019.1::Padebene stellt sich nach 3Sekunden selbst zurück"
			+ "++2019.1::Lang/Kurz Schwelle einstellbar"
			+ "++2019.1::"
			+ "++2018.3.1::Revision 1.27  2018/10/15 16:10:40  devuser"
			+ "++2018.3.1::Neue KLM FirmwareVersion"
			+ "++2018.3.1::"
			+ "++2018.1.3::Revision 1.25  2018/04/29 22:03:11  devuser"
			+ "++2018.1.3::Einlernmoduskommentare für Pads verbessert"
			+ "++2018.1.3::USB Schnittstelle verbessert: Stromunterbrechungen sollten kein Problem mehr sein"
			+ "++2018.1.3::Module werden automatisch gefunden und entfernt"
			+ "++2018.1.3::"
			+ "++2018.1.2::Revision 1.24  2018/04/10 18:55:01  devuser"
			+ "++2018.1.2::Mehrere kleine Fehler behoben"
			+ "++2018.1.1::"
			+ "++2018.1.1::Revision 1.23  2018/04/09 09:40:54  devuser"
			+ "++2018.1.1::2018.1.1"
			+ "++2018.1.1::Mehrere kleine Fehler behoben"
			+ "++2018.1.1::"
			+ "++2017.4::Revision 1.22  2018/03/23 16:49:54  devuser"
			+ "++2017.4::Kanäle einlernen verbessert"
			+ "++2017.4::Neue Firmwareversionen (V4) für alle Busgeräte"
			+ "++2017.4::V4.00"
			+ "++2017.4::"
			+ "++2017.4::Revision 1.21  2018/01/07 22:08:02  devuser"
			+ "++2017.4::2017.4"
			+ "++2017.4::"
			+ "++2017.4::Revision 1.20  2017/12/29 14:37:07  devuser"
			+ "++2017.4::KLM 4/16 Unterstützung verbessert"
			+ "++2017.4::LiveDaten Ansicht um Eingangswerte erweitert"
			+ "++2017.4::Einlernvorgang verbessert"
			+ "++2017.4::"
			+ "++2017.3.1::Revision 1.18  2017/10/10 20:37:50  devuser"
			+ "++2017.3.1::LiveData Knueppelansicht verbessert"
			+ "++2017.3.1::Update und Laden verbessert"
			+ "++2017.3.1::Modul speichern verbessern"
			+ "++2017.3.1::Datei Speichern und Laden verbessert"
			+ "++2017.3.1::"
			+ "++V3.06beta::Revision 1.16  2017/04/23 09:45:45  devuser"
			+ "++V3.06beta::Stabilität verbessert"
			+ "++V3.06beta::Revision 1.17  2017/06/05 20:42:47  devuser"
			+ "++V3.06beta::KIEB622 added, cascadia fixed"
			+ "++V3.06beta::"
			+ "++V3.06beta::Revision 1.16  2017/04/23 09:45:45  devuser"
			+ "++V3.06beta::Stabilität verbessert"
			+ "++V3.03beta::"
			+ "++V3.03beta::Revision 1.15  2017/02/26 20:06:08  devuser"
			+ "++V3.03beta::Bugfix beim Update während des Starts"
			+ "++V3.02beta::"
			+ "++V3.02beta::Revision 1.14  2017/02/26 19:09:13  devuser"
			+ "++V3.02beta::Systemeinstellungen des KLM werden nach einem Update wiederhergestellt"
			+ "++V3.02beta::LiveDaten Anzeige verbessert"
			+ "++V3.02beta::"
			+ "++V3.01::Revision 1.13  2017/02/19 21:05:20  devuser"
			+ "++V3.01::Bugfix: Verbesserungen im Bereich 'Kanäle einlernen'"
			+ "++V3.01::"
			+ "++V3.01::Revision 1.12  2017/02/11 18:39:56  devuser"
			+ "++V3.01::Bugfix: Wurden Module angeschlossen, das System aber nicht neu verbunden, kam es teilweise zu abstürzen."
			+ "++V3.01::"
			+ "++V3.01::Revision 1.8  2017/02/10 18:47:59  devuser"
			+ "++V3.01::Bugfix: Fehler beim Addressieren der Module wird dem Anwender angezeigt."
			+ "++V3.01::"
			+ "++V3.01::Revision 1.6  2017/02/10 18:44:10  devuser"
			+ "++V3.01::Wird die Verbindung unterbrochen, wird dies nun mit einer rot hinterlegten Toolbar im Hauptfenster signalisiert."
			+ "++V3.01::");
	
	/**
	 * Firmware name and last shipped version, as 'name,Vmajor.minor' entries separated by ';'. The
	 * minor part must keep two digits: 'V4.15' parses to 415, but 'V4.1' would parse to 41. Names
	 * go to the lookup exactly as written, including padding spaces such as those in
	 * 'USB-Interface       '. Some names occur twice with different versions and are checked once
	 * per entry.
	 */
	static String lastSwVersions = ("BCS - LIGHT,V4.15;"
			+ "BCS - LIGHT 32k,V4.15;"
			+ "BCS - LIGHT 32k <UPDATE>,V4.23;"
			+ "BCS - LIGHT 416 32k,V4.15;"
			+ "BCS - LIGHT 416 32k <UPDATE>,V4.23;"
			+ "BCS - LIGHT <UPDATE>,V3.20;"
			+ "BCS - LIGHT MULT 32k,V4.13;"
			+ "BCS - LIGHT MULT 32k <UPDATE>,V4.23;"
			+ "BCS - SC,V1.13;"
			+ "BCS - SC 32k,V4.15;"
			+ "BCS - SC 32k <UPDATE>,V3.00;"
			+ "BCS - SERCO,V1.07;"
			+ "BCS - SERCO 32k,V4.15;"
			+ "BCS - SERCO 32k <UPDATE>,V3.13;"
			+ "BCS - V8 32k,V3.11;"
			+ "BCS - V8 32k <UPDATE>,V3.11;"
			+ "IR - Receiver,V4.05;"
			+ "IR - Receiver    <UPDATE>,V3.09;"
			+ "IR - Receiver 622,V4.05;"
			+ "IR - Receiver <UPDATE>,V3.03;"
			+ "IR - Sender,V4.01;"
			+ "IR - Sender <UPDATE>,V3.00;"
			+ "LightAssistant,V4.16;"
			+ "LightAssistant <UPDATE>,V4.18;"
			+ "LightAssistant416,V4.19;"
			+ "LightAssistant416 <UPDATE>,V4.18;"
			+ "M168_OW_16,V4.03;"
			+ "M168_OW_16,V4.00;"
			+ "M168_OW_8,V4.03;"
			+ "M168_OW_8,V4.00;"
			+ "M168_UART_16,V4.03;"
			+ "M168_UART_16,V4.00;"
			+ "M328_OW_16,V4.03;"
			+ "M328_OW_16,V4.00;"
			+ "M328_OW_8,V4.03;"
			+ "M328_OW_8,V4.00;"
			+ "M328_UART_16,V4.03;"
			+ "M328_UART_16,V4.00;"
			+ "M328_UART_8,V4.03;"
			+ "M328_UART_8,V4.00;"
			+ "USB-Interface       ,V4.07;"
			+ "USB-Interface Multib,V4.05;"
			+ "USBInterfaceMultibus,V4.07");

	/**
	 * Compares each entry of lastSwVersions with the newest version SoftwareVersions reports for
	 * that name, and logs an HTML list of the entries whose stored version is higher; if none is
	 * higher, nothing is logged.
	 */
	public static void checkLastSwVersions(){
		String newVersionText = ""; 
		String swVersionsOld[] = lastSwVersions.split(";");
		for(String sw : swVersionsOld){
			// The name is the text before the comma, unchanged, and the first element of the
			// lookup result is taken as the latest stored version.
			Software softwareFromDb = SoftwareVersions.getLatestSoftwareVersion(sw.split(",")[0]).get(0);
			int versionFromDb = softwareFromDb.getVersion();
			// Strips 'V' and the dot, so 'V3.00' becomes '300' and then 300. An entry without a
			// comma throws ArrayIndexOutOfBoundsException, and a non-numeric version throws
			// NumberFormatException; either one ends the whole check.
			int newVersion =  Integer.parseInt(sw.split(",")[1].replace("V", "").replace(".", ""));
			// The test is strictly greater, so an equal version is not listed. For the two
			// M168_OW_16 entries (403 and 400), a stored 401 lists the name once and a stored 404
			// lists it twice.
			if(versionFromDb > newVersion){
				// Each item shows the name as written plus the lookup's version text, not the
				// integer that was compared.
				newVersionText += 	String
						.format("<li>%s (%s): </li>\n",
								sw.split(",")[0],
								softwareFromDb.getVersionString());
			}
		}
		// The heading and list tags are added only around a non-empty result, so no empty list is
		// ever written.
		if(newVersionText.length() > 0){
			newVersionText = "<h2>Neue Firmware-Versionen</h2>\n<ul>\n" +
			newVersionText + 
			"</ul>\n";
			logger.direct(newVersionText);
		}
	}
	


	/**
	 * Writes the HTML announcement for the newest release in newVersionLog, then the firmware list
	 * from checkLastSwVersions. The date shown is the current date, not one taken from the log.
	 */
	public static void getVersionInfo() {
		Date date = new Date();
		// Day, month and four-digit year; used in the title and again in the download heading.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

		// The '+' signs are escaped because String.split takes a regex, in which '+' is a
		// quantifier.
		String versionLogArray[] = newVersionLog.split("\\+\\+");

		// Element 0 is the empty text before the leading '++', so element 1 holds the newest
		// record. '2020.4::' splits to just '2020.4', because split drops trailing empty strings.
		String version = versionLogArray[1].split("::")[0];
		// The title (date, program name, release label) is passed as separate fragments, in this
		// order.
		logger.direct("<h1><<");
		logger.direct(dateFormat.format(date) + ": <<");
		logger.direct("ControlPanel <<");
		logger.direct(version + " <<");
		logger.direct("</h1>");
		logger.direct("<h2>Verbesserungen und Entwicklungen</h2>");
		logger.direct("<ul>");
		// Scans every record, so notes for the release are found wherever they sit in the string,
		// not only at its start.
		for (int i = 0; i < versionLogArray.length; i++) {
			// Three tests: the record is non-empty, its label equals the release (compareTo
			// returns zero), and a note follows '::'. '2020.4::' fails the last test, and
			// '2020.3.2::...' fails the second.
			if ((versionLogArray[i].length() != 0) && (versionLogArray[i].split("::")[0].compareTo(version) == 0)
					&& versionLogArray[i].split("::").length > 1) {
				logger.direct("<li><<");
				logger.direct(versionLogArray[i].split("::")[1] + "<<");
				logger.direct("</li>");
			}
		}
		logger.direct("</ul>");
		// The installer file name uses the release label with its dots removed, so 2020.4 becomes
		// 20204; the size in the text is fixed, not measured.
		logger.direct("<h2><a href=\"http://downloads.example/_downloads/ControlPanel_jre_<<");
		logger.direct(version.replace(".", "") + "<<");
		logger.direct(".exe\">ControlPanel (<<");
		logger.direct(dateFormat.format(date) + "<<");
		logger.direct(") [47.9MB] ... download</a></h2>");
		// Runs last so the firmware section follows the download heading.
		checkLastSwVersions();
	}
	
	/**
	 * Returns the text before the first ':' of versionLogGerman, '2020.4' here. It does not read
	 * newVersionLog, so both strings need the same leading release to agree with getVersionInfo.
	 * If the string held no ':', indexOf would return -1 and substring would throw
	 * StringIndexOutOfBoundsException.
	 */
	public static String getCurrentVersion() {
		String newVersionText = versionLogGerman.substring(0, versionLogGerman.indexOf(':'));
		return newVersionText;
	}


}
