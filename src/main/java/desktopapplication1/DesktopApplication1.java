/*
 * Entry point built on the Swing Application Framework. main launches the framework, and startup
 * creates the main view as the start screen, registers it with the controller singleton, shows and
 * sizes it, then opens the connect box. getDocPath resolves a writable base directory once, trying
 * three locations in turn and creating the required subfolders with checkDirectoryStructure, then
 * caches the result in a static field for every later caller.
 */
package desktopapplication1;

import Control.ActionController;

import db.SoftwareVersions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.EventObject;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

import types.StartScreenDimension;

/**
 * The main class of the application.
 */
public class DesktopApplication1 extends SingleFrameApplication {
    /**
     * An empty value means no path has been resolved yet; getDocPath fills it the first time it is
     * called.
     */
    private static String docBasePath = "";
    private static DesktopApplication1View dav;
    private static ActionController actionController;




    /**
     * At startup create and show the main frame of the application.
     */
    @Override public void startup() {
        actionController = ActionController.getInstance();
        SoftwareVersions.SoftwareVersions();
        dav = new DesktopApplication1View(this, true, null);
        // The screen type is set before the view is registered and shown.
        dav.screenType = DesktopApplication1View.ScreenType.STARTSCREEN;
        // Remember Startscreen for later use:
        actionController.setStartScreenWindow(dav);
        actionController.setFocusedWindow(dav);
        show(dav);
        actionController.setFrameSize(false, dav.getWindowStructureInfo(), new StartScreenDimension(2), true);
        // The connect box opens only after the main frame is shown and sized.
        actionController.connectBoxShow();
    }


    /**
     * This method is to initialize the specified window by injecting resources.
     * No additional configuration is done here.
     */
    @Override protected void configureWindow(java.awt.Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of DesktopApplication1
     */
    public static DesktopApplication1 getApplication() {
        // Returns the framework's single instance of this class, which launch creates.
        return Application.getInstance(DesktopApplication1.class);
    }

    /**
     * Returns true when running under the developer's user account.
     */
    public static boolean isDevEnv()    {
        if(System.getProperties().getProperty("user.name").compareTo("devuser") == 0)
            return true;
        return false;
    }

    @Override
    public void quit(ActionEvent e) {
        super.quit(e);
    }
    
    @Override
	public void 	exit(EventObject event){
    	super.exit(event);
    }


    /**
     * Returns false at the first folder that neither exists nor can be created. mkdir creates one
     * level only, so each parent must already exist. The caller passes docBasePath as path, so the
     * base folder and its saved, temp and software subfolders are checked in that order.
     */
    public static boolean checkDirectoryStructure(String path) {
        if (!new File(path).exists() && !new File(docBasePath).mkdir())
            return false;
        if (!new File(path + "\\" + "saved").exists() && !new File(path + "\\" +  "saved").mkdir())
            return false;
        if (!new File(docBasePath + "\\" + "temp").exists() && !new File(docBasePath + "\\" + "temp").mkdir())
            return false;
        if (!new File(path + "\\" + "software").exists() && !new File(path + "\\" + "software").mkdir())
            return false;
        return true;
    }

    public static String getDocPath()	{

    	// Resolved only once; later calls return the cached path without touching the file system.
    	if (docBasePath.isEmpty()) {
            try {
                // The default directory of the file system view is normally the user's documents
                // folder.
                String documentsPath = new JFileChooser().getFileSystemView().getDefaultDirectory().toString();
                System.out.println("DocumentPath:" + documentsPath);
                docBasePath = documentsPath + File.separator + "KraftwerK" + File.separator; 
                // An existing folder with the all-lowercase name is renamed to the mixed-case name
                // before the structure is checked.
                if (new File(documentsPath + "\\kraftwerk\\").exists())
                    new File(documentsPath + "\\kraftwerk\\").renameTo(new File(documentsPath + "\\KraftwerK\\"));
                if (!checkDirectoryStructure(docBasePath))
                {
                    // First fallback is a folder under the local application-data directory, and
                    // the second is a fixed folder on drive C. If both fail, the user is told and
                    // the process exits with status -1.
                    docBasePath = System.getenv("LOCALAPPDATA")+"\\kraftwerk\\";
                    System.out.println(String.format("Set docBasePath to %s", docBasePath));
                    if (!checkDirectoryStructure(docBasePath))
                    {
                        docBasePath = "C:\\Kraftwerk\\";
                        System.out.println(String.format("Set docBasePath to %s", docBasePath));
                        if (!checkDirectoryStructure(docBasePath))
                        {
                            System.out.println(String.format("%snot writeable...", docBasePath));
                            JOptionPane.showMessageDialog(null, "Das Kraftwerk Verzeichnis konnte nicht angelegt werden. Bitte starten Sie das ControlPanel im Administratormodus oder legen Sie das Verzeichnis C:\\Kraftwerk händisch an.", "Error", JOptionPane.ERROR_MESSAGE);
                            System.exit(-1);    
                        }
                    }
                }
            } catch(Exception e)    {
                JOptionPane.showMessageDialog(null,"Kraftwerk Verzeichnis kann nicht angelegt werden.", "Error", JOptionPane.ERROR_MESSAGE);
                System.exit(-1);
            }
            
    		System.out.println("initLoggerFinished" );
    	}
    	
        // Each chosen path ends in a separator, so callers append file names directly, as
        // GetSetInit does with "controlPanel.ini".
        return docBasePath;
    }

    public static void main(String[] args) {

            try {
                // launch starts the framework, which then calls startup; exceptions thrown from
                // here are only printed.
                launch(DesktopApplication1.class, args);
            } catch (Exception e) {
                    e.printStackTrace();
            }
    }


}
