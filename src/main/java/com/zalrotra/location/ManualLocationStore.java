/*
 * Saves a LocationList to an XML file in the app's private "xml" directory and reads it back,
 * keeping two more copies in the cache directory for recovery. Saving writes the whole list to
 * locations.tmp, deletes locations.xml and moves the temp file into its place. Loading first moves
 * a leftover temp file into place, parses locations.xml with LocationXmlHandler, and copies a good
 * file to locations.lll. If the main file is missing or fails to parse, loadLocations copies
 * locations.lll over it and parses again. Loads and saves share one static lock, so they do not
 * interleave across threads.
 */
package com.zalrotra.location;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

import com.zalrotra.utilities.ObjectSerializer;
import com.zalrotra.weather.util.AppHolder;

public final class ManualLocationStore {
    /**
     * Set while saveLocations holds the lock, and cleared on every return path.
     */
    private static boolean saving = false;
    protected static Object lock = new Object();

    /**
     * internal true selects the cache directory for the temp and backup copies. false selects the
     * private "xml" directory that holds the main file.
     */
    private static File getDirectory(boolean internal) {
        if (internal) {
            return AppHolder.getAppInterface().getCacheDir();
        } else {
            return AppHolder.getAppInterface().getPrivateDir("xml");
        }
    }

    private static File getLocationsFile() {
        return new File(getDirectory(false), "locations.xml");
    }

    private static File getBackupFile() {
        return new File(getDirectory(true), "locations.lll");
    }

    private static File getTempFile() {
        return new File(getDirectory(true), "locations.tmp");
    }

    /**
     * Returns a non-null list in every case: the parsed file, the recovered backup, the list
     * passed in when no file exists at all, or a new empty list.
     */
    public static LocationList loadLocations(LocationList myManualLocations, String who) {
        // create the object if necessary
        // and then parse the data if there's any in the locations.xml file
        myManualLocations = parseLocations(myManualLocations, who);
        // After parsing, a missing file means neither locations.xml nor a temp file was there, and
        // null means the parse threw. Both cases try the cache backup. A file that parsed but held
        // no locations is not treated as a failure.
        if (myManualLocations == null || !getLocationsFile().exists()) {
            AppHolder.getAppInterface().logMessage("[loc] locations not loaded - " +
                    "attempting to load lll");
            // locations.xml does not exist or has problems, let's
            // attempt to load the lll file
            AppHolder.getAppInterface().logMessage("[loc] restoring lll file...");
            try {
                FileUtils.copyFile(getBackupFile(), getLocationsFile());
                AppHolder.getAppInterface().logMessage("[loc] lll file restored..");
            } catch (Exception e) {
                AppHolder.getAppInterface().logMessage(
                        "[loc] Error copying lll file " + e.getMessage());
            }
            // If the copy failed, this parse sees the same state as before. A missing file then
            // returns the list unchanged, and a broken one returns null, which the code just below
            // replaces.
            myManualLocations = parseLocations(myManualLocations, who);
        }

        if (myManualLocations == null) {
            myManualLocations = new LocationList();
        }

        return myManualLocations;
    }

    /**
     * Parses locations from the xml file.
     */
    private static LocationList parseLocations(LocationList myManualLocations, String who) {
        boolean backup = false; // always load locations.xml

        AppHolder.getAppInterface().logMessage("[loc] MyManualLocations.load called from " + who);

        synchronized (lock) {
            AppHolder.getAppInterface().logMessage("[loc] Loading myManualLocations, backup = " + backup);

            // initialize the object if it's null
            if (myManualLocations == null) {
                AppHolder.getAppInterface().logMessage("[loc] Object is null, creating new object");
                myManualLocations = new LocationList();
            }

            File xmlFile = getLocationsFile();
            // A save that wrote locations.tmp but failed after deleting locations.xml leaves only
            // the temp file. Moving it into place here recovers that saved list before parsing.
            if (!xmlFile.exists()) {
                AppHolder.getAppInterface().logMessage("[loc] xmlFile does not exist, checking for temp file");
                File tempFile = getTempFile();
                if (tempFile.exists()) {
                    // rename temp file
                    try {
                        FileUtils.moveFile(tempFile, xmlFile);
                    } catch (IOException e) {
                        AppHolder.getAppInterface().logMessage("[loc] error renaming temp file, " + e.getMessage());
                    }
                } else {
                    AppHolder.getAppInterface().logMessage("[loc] temp file does not exist...");
                }
            }

            AppHolder.getAppInterface().logMessage("[loc] xmlFile " + (xmlFile.exists() ? "exists" : "does not exist!!!"));

            if (xmlFile.exists()) {
                FileInputStream is = null;
                try {
                    AppHolder.getAppInterface().logMessage("[loc] Attempting to parse locations...");

                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    // Namespace awareness makes the parser fill localName, which
                    // LocationXmlHandler matches tag names against.
                    spf.setNamespaceAware(true);
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();

                    // Create handler to handle XML Tags ( extends
                    // DefaultHandler )
                    LocationXmlHandler locationXmlhandler = new LocationXmlHandler();
                    xr.setContentHandler(locationXmlhandler);

                    // external entities are never resolved
                    xr.setEntityResolver(new EntityResolver() {
                        @Override
                        public InputSource resolveEntity(String publicId, String systemId) {
                            // An empty InputSource makes any external entity or DTD reference read
                            // as empty content instead of opening the referenced file or URL.
                            return new InputSource(new StringReader(""));
                        }
                    });

                    is = new FileInputStream(xmlFile);
                    InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                    InputSource inputSource = new InputSource(isr);

                    AppHolder.getAppInterface().logMessage("[loc] preparing to parse...");
                    xr.parse(inputSource);
                    AppHolder.getAppInterface().logMessage("[loc] Finished parsing locations");

                    // On success the parsed list replaces the caller's list entirely; the object
                    // passed in is not merged.
                    myManualLocations = locationXmlhandler.getLocationList();

                    AppHolder.getAppInterface().logMessage("[loc] Got locations object, " +
                            (myManualLocations == null ? "object is null" : "locations read = " + myManualLocations.getCount()));
                } catch (Exception e) {
                    // A parse error returns null so that loadLocations falls back to the backup,
                    // even if part of the file was read.
                    myManualLocations = null;
                    AppHolder.getAppInterface().logMessage("[loc] Error loading locations... " + e.getMessage());
                } finally {
                    IOUtils.closeQuietly(is);
                }
            }

            AppHolder.getAppInterface().logMessage("[loc] Loaded locations. " +
                    (myManualLocations == null ? "0" : myManualLocations.getCount()) +
                    " locations read...");

            // back up locations.xml to the lll file if the first location has a name
            AppHolder.getAppInterface().logMessage("[loc] saving lll...");
            try {
                // The backup is refreshed only when the first entry has a non-empty full name. An
                // empty list or a null result makes this line throw, and the outer catch logs it.
                // So an empty or unreadable file never overwrites the backup this way.
                if (myManualLocations.getLocation(0).fullLocationName.length() > 0) {
                    AppHolder.getAppInterface().logMessage("[loc] Copying to lll file...");
                    try {
                        FileUtils.copyFile(xmlFile, getBackupFile());
                        AppHolder.getAppInterface().logMessage("[loc] lll file copied...");
                    } catch (Exception e) {
                        AppHolder.getAppInterface().logMessage("[loc] Error copying lll file " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                AppHolder.getAppInterface().logMessage("[loc] error trying to save lll");
            }

        }

        return myManualLocations;
    }

    /**
     * Every value is stored as an empty element whose "attribute" attribute holds the text, the
     * form LocationXmlHandler reads. null becomes "" so the attribute is always present.
     */
    private static void writeElement(XmlSerializer serializer, String tagName,
                                     String elementValue) throws IOException {
        if (elementValue == null) {
            elementValue = "";
        }

        serializer.startTag(null, tagName);
        serializer.attribute(null, "attribute", elementValue);
        serializer.endTag(null, tagName);
    }

    /**
     * Returns true only when the whole list was written and moved into locations.xml. A null or
     * empty list returns false before any file is touched, so saving an empty list never removes
     * the saved locations.
     */
    public static boolean saveLocations(LocationList myManualLocations) {
        synchronized (lock) {
            saving = true;

            if (myManualLocations == null) {
                AppHolder.getAppInterface().logMessage("[loc] myManualLocations.save - object is null, exiting");
                saving = false;
                return false;
            }

            AppHolder.getAppInterface().logMessage("[loc] myManualLocations.save - saving " + myManualLocations.getCount() + " locations.");

            if (myManualLocations.getCount() == 0) {
                AppHolder.getAppInterface().logMessage("[loc] Locations count = 0, exiting.");
                saving = false;
                return false;
            }

            // always write to locations.xml
            File file = getLocationsFile();
            // Writing goes to the temp file in the cache first, so an error partway through leaves
            // the existing locations.xml intact.
            File fTmp = getTempFile();
            try {
                if (!fTmp.exists()) {
                    fTmp.mkdirs();
                }
            } catch (Exception e) {
                AppHolder.getAppInterface().logMessage("[loc] Error creating dirs " + e.getMessage());
            }

            try {
                if (fTmp.exists()) {
                    // If the empty temp file cannot be created, the save ends with false before
                    // anything is written.
                    fTmp.delete();
                }
                fTmp.createNewFile();
            } catch (Exception e) {
                AppHolder.getAppInterface().logMessage("[loc] Error creating tmp file " + e.getMessage());
                saving = false;
                return false;
            }

            FileOutputStream out;
            try {
                out = new FileOutputStream(fTmp);
            } catch (Exception e) {
                AppHolder.getAppInterface().logMessage("[loc] Error creating tmp file " + e.getMessage());
                saving = false;
                return false;
            }

            try {
                XmlSerializer serializer = Xml.newSerializer();
                // UTF-8 here must match the encoding that parseLocations uses when it reads the
                // file back.
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument(null, true);
                serializer.setFeature(
                        "http://xmlpull.org/v1/doc/features.html#indent-output",
                        true);
                serializer.startTag(null, "locations");
                for (int i = 0; i < myManualLocations.getCount(); i++) {
                    AppHolder.getAppInterface().logMessage("[loc] Saving location " + myManualLocations.getLocation(i).fullLocationName);
                    LocationData locData = myManualLocations.getLocation(i);
                    serializer.startTag(null, "location");

                    // A failure inside one record is logged and the loop goes on, so the file can
                    // hold a location with only some of its fields. On load, the missing fields
                    // keep LocationData's defaults.
                    try {
                        // save all fields
                        writeElement(serializer, "weatherCode", locData.weatherCode);
                        writeElement(serializer, "owmCityId", locData.owmCityId);
                        writeElement(serializer, "cwCityId", locData.cwCityId);
                        writeElement(serializer, "zmw", locData.zmw);
                        writeElement(serializer, "locationName", locData.locationName);
                        writeElement(serializer, "displayName", locData.displayName);
                        writeElement(serializer, "fullLocationName", locData.fullLocationName);
                        writeElement(serializer, "locationSearchId", locData.locationSearchId);
                        // A Double becomes text by concatenation: 48.85 becomes "48.85", and a
                        // null Double becomes "null", which the loader cannot parse and stores as
                        // 0.0.
                        writeElement(serializer, "latitude", locData.latitude + "");
                        writeElement(serializer, "longitude", locData.longitude + "");
                        writeElement(serializer, "timezone", locData.timezone);
                        writeElement(serializer, "address", locData.address);
                        writeElement(serializer, "city", locData.city);
                        writeElement(serializer, "state", locData.state);
                        writeElement(serializer, "stateName", locData.stateName);
                        writeElement(serializer, "countryCode", locData.countryCode);
                        writeElement(serializer, "countryName", locData.countryName);
                        writeElement(serializer, "zipcode", locData.zipcode);
                        writeElement(serializer, "elevation", locData.elevation + "");
                        writeElement(serializer, "timezoneShort", locData.timezoneShort);
                        writeElement(serializer, "timezoneOffset", locData.timezoneOffset);
                    } catch (Exception e) {
                        AppHolder.getAppInterface().logMessage("[loc] Error saving location record.....");
                        AppHolder.getAppInterface().logMessage(e.getStackTrace().toString());
                    }

                    try {
                        // The forecast is written in its own try block, so a serialization failure
                        // drops only the cached weather and not the location. A null forecast is
                        // written as an empty attribute.
                        String wd = locData.weatherData != null ? ObjectSerializer.serialize(locData.weatherData) : null;
                        writeElement(serializer, "weatherData", wd);
                    } catch (Exception e) {
                        AppHolder.getAppInterface().logMessage("[loc] Error saving weather data.....");
                        AppHolder.getAppInterface().logMessage(e.getStackTrace().toString());
                    }

                    serializer.endTag(null, "location");
                }
                serializer.endTag(null, "locations");
                serializer.endDocument();
                serializer.flush();
                // The stream is closed before the move so the temp file is complete when it
                // becomes locations.xml.
                out.close();

                // delete the xml file
                if (file.exists()) {
                    AppHolder.getAppInterface().logMessage("[loc] Deleting file.");
                    // The old file is deleted first because FileUtils.moveFile refuses to
                    // overwrite an existing destination. Between this delete and the move, only
                    // the temp file holds the list.
                    file.delete();
                }

                // move the temp file to locations.xml
                try {
                    AppHolder.getAppInterface().logMessage("[loc] Renaming file.");
                    FileUtils.moveFile(fTmp, file);
                } catch (IOException e) {
                    AppHolder.getAppInterface().logMessage("[loc] Error renaming file.");
                    // The saved list stays in the temp file, which the next load moves into place.
                    throw e;
                }
            } catch (Exception e) {
                // Any serializer, close or move failure ends here with false. The stream is closed
                // quietly in case the error happened before out.close.
                IOUtils.closeQuietly(out);
                AppHolder.getAppInterface().logMessage("[loc] Error saving locations " + e.getMessage());
                saving = false;
                return false;
            }

            AppHolder.getAppInterface().logMessage("[loc] Finished saving locations...");
            saving = false;
        }
        return true;
    }
}
