/*
 * Describes an instrumentation failure as a message id plus an ordered list of parameters, and
 * carries it to and from XML. Each constructor that takes parameters hands them to the superclass
 * and also copies them into a local list, which getParams and writeXml read. writeXml emits the
 * class name, the message id, each parameter's text and the stack frames. fromXml rebuilds an
 * exception from the msgId attribute of the node it is given and the inner text of its param
 * children, so the rebuilt parameters are Strings and no cause is restored. The string constants
 * are the message ids that callers pass in.
 */
package com.dalnonex.makeapptouchtestable.instrument;

import com.dalnonex.common.exceptions.DalnonexException;
import com.dalnonex.common.xml2.XmlNode;
import com.dalnonex.common.xml2.XmlNodeList;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamWriter;

/**
 * Exception raised while instrumenting a project; the message is a message id with optional parameters.
 */
public class InstrumentationException extends DalnonexException
{

    /**
     * Fixed id for Java serialization, which every Throwable supports.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Holds this exception's own copy of the constructor parameters, in array order. It starts
     * empty and stays empty when no array or a null array is given, so getParams and writeXml
     * never see null here.
     */
    private List<Object> params = new ArrayList<>();

    /**
     * Creates an exception with the given message id and no parameters.
     *
     * @param msgID
     */
    public InstrumentationException(String msgID)
    {
        // An empty array rather than null is passed, so the superclass gets a defined, zero-length
        // parameter set.
        super(msgID, new Object[0]);
    }

    /**
     * Creates an exception with the given message id and parameters.
     *
     * @param msgID
     * @param params
     */
    public InstrumentationException(String msgID, Object[] params)
    {
        super(msgID, params);
        // A null array is accepted and leaves the list empty.
        if (params != null)
        {
            // Elements are copied one by one, so later writes into the caller's array slots do not
            // show up in getParams.
            for (int i = 0; i < params.length; i++)
            {
                this.params.add(params[i]);
            }
        }
    }

    /**
     * Creates an exception with the given message id, a cause and no parameters.
     *
     * @param msgID
     * @param nestedThrowable The root throwable.
     */
    public InstrumentationException(String msgID, Throwable nestedThrowable)
    {
        // Keeps the cause but passes no parameters, mirroring the one-argument constructor.
        super(msgID, nestedThrowable, new Object[0]);
    }

    /**
     * InstrumentationException
     *
     * @param msgID
     * @param nestedThrowable the nestedThrowable
     * @param params          the params
     */
    public InstrumentationException(String msgID, Throwable nestedThrowable, Object[] params)
    {
        // Same parameter copying as the two-argument form, with the cause also passed up.
        super(msgID, nestedThrowable, params);
        if (params != null)
        {
            for (int i = 0; i < params.length; i++)
            {
                this.params.add(params[i]);
            }
        }
    }

    /**
     * <p> get the params
     *
     * @return list of params
     */
    public List<Object> getParams()
    {
        // Returns the live list, not a copy, so anything a caller adds here is also written by
        // writeXml.
        return params;
    }

    /**
     * writeXml()
     *
     * @param writer
     * @throws Exception
     */
    public void writeXml(XMLStreamWriter writer) throws Exception
    {

        // The message id comes from the superclass, which received it in the constructor. The
        // local params below is the same list as the field.
        String msgId = getMessageID();
        List<Object> params = getParams();

        // Output shape: an exception element carrying the class name, then a params child with a
        // msgId attribute and one param per parameter, then details/trace with one
        // stackTraceElement per frame.
        writer.writeStartElement("exception");
        // Uses the runtime class, so a subclass records its own name rather than this one.
        writer.writeAttribute("exception", this.getClass().getName());

        writer.writeStartElement("params");
        writer.writeAttribute("msgId", msgId);
        for (int i = 0; i < params.size(); i++)
        {
            // Each parameter is written as its toString text; an Integer 3, for example, becomes
            // "3", and that text is what fromXml later returns.
            String param = params.get(i).toString();

            writer.writeStartElement("param");
            writer.writeCharacters(param);
            writer.writeEndElement(); //param
        }
        writer.writeEndElement(); //params

        writer.writeStartElement("details");
        writer.writeStartElement("trace");
        StackTraceElement[] traceElements = this.getStackTrace();
        for (int i = 0; i < traceElements.length; i++)
        {
            writer.writeStartElement("stackTraceElement");
            // Frames are written in getStackTrace order, innermost call first, as CDATA so their
            // characters need no escaping.
            writer.writeCData(traceElements[i].toString());
            writer.writeEndElement(); //stackTraceElement
        }
        writer.writeEndElement();  //trace
        writer.writeEndElement(); //details

        // Only the element is closed; flushing and closing the writer are left to the caller,
        // which owns the surrounding document.
        writer.writeEndElement();  //exception

    }

    /**
     * fromXml()
     *
     * @param exceptionNode exception node
     * @return the instrumentation exception
     * @throws Exception
     */
    public static InstrumentationException fromXml(XmlNode exceptionNode) throws Exception
    {

        // The message id is read as an attribute of the node passed in, so the caller must pass
        // the element that carries msgId.
        String msgId = exceptionNode.getAttribute("msgId");

        XmlNodeList paramNodes = exceptionNode.findChildNodesWithName("param");
        List<String> paramStrs = new ArrayList<>();
        for (int i = 0; i < paramNodes.getLength(); i++)
        {
            // Only the inner text is kept, so every rebuilt parameter is a String whatever type
            // was written.
            paramStrs.add(new XmlNode(paramNodes.item(i)).getInnerText());
        }
        // Goes through the parameter constructor, so the result has no cause, and getParams
        // returns the rebuilt strings.
        return (new InstrumentationException(msgId, paramStrs.toArray()));
    }

    /**
     * Message ids for the msgID argument; each value is the constant's name prefixed with
     * "InstrumentationException.".
     */
    public static final String INVALID_CREDENTIALS = "InstrumentationException.InvalidCredentials";

    public static final String ALREADY_REGISTERED = "InstrumentationException.AlreadyRegistered";

    public static final String AUTO_REGISTRATION_FAILED = "InstrumentationException.AutoRegistrationFailed";

    public static final String INFO_PLIST_FILE_NOT_FOUND = "InstrumentationException.InfoPlistFileNotFound";

    public static final String INVALID_UUID = "InstrumentationException.InvalidUUID";

    public static final String NULL_FILE_OBJECT = "InstrumentationException.NullFileObject";

    public static final String FILE_NOT_FOUND = "InstrumentationException.FileNotFound";

    public static final String NO_FILE_READ_PERMISSION = "InstrumentationException.NoFileReadPermission";

    public static final String NO_FILE_WRITE_PERMISSION = "InstrumentationException.NoFileWritePermission";

    public static final String NO_DIR_READ_PERMISSION = "InstrumentationException.NoDirReadPermission";

    public static final String NO_DIR_WRITE_PERMISSION = "InstrumentationException.NoDirWritePermission";

    public static final String UNABLE_TO_PARSE_XML_FILE = "InstrumentationException.UnableToParseXMLFile";

    public static final String CUSTOM_RULES_FILE_IMPORT_NOT_FOUND = "InstrumentationException.CustomRulesFileImportNotFound";

    public static final String ECLIPSE_AND_ANT_BUILDS_NOT_SUPPORTED = "InstrumentationException.EclipseAndAntBuildsNotSupported";

    public static final String INVALID_PLIST_FORMAT = "InstrumentationException.InvalidPlistFormat";

    public static final String UNABLE_TO_CONFIGURE_ACTIVITY_CLASS_FILE = "InstrumentationException.UnableToConfigureActivityClassFile";

    /**
     * Thrown by IosProjectConfigurator.build when the parser rejects the SDK of the chosen target.
     */
    public static final String SDK_VERSION_NOT_SUPPORTED = "InstrumentationException.SDKVersionNotSupported";

    /**
     * Thrown by IosProjectConfigurator.copyDriverLibraries for any failure while backing up,
     * deleting or copying the driver directory.
     */
    public static final String UNABLE_TO_COPY_LIBRARY = "InstrumentationException.UnableToCopyLibrary";

    public static final String SDK_ROOT_NOT_FOUND = "InstrumentationException.SDKRootNotFound";

    public static final String MAIN_LAUNCHER_INTENT_NODE_NOT_FOUND = "InstrumentationException.MainLauncherIntentNodeNotFound";

    public static final String UNABLE_TO_FIND_APP_BINARY = "InstrumentationException.UnableToFindAppBinary";

    public static final String UNABLE_TO_CODE_SIGN_APP_BINARY = "InstrumentationException.UnableToCodeSignAppBinary";

    public static final String UNABLE_TO_MODIFY_MACH_O_BINARY_HEADERS = "InstrumentationException.UnableToModifyMachOBinaryHeaders";

    public static final String FILE_NOT_FOUND_IN_ARCHIVE = "InstrumentationException.FileNotFoundInArchive";

    public static final String UNABLE_TO_EXTRACT_MANIFEST_FILE_FROM_APK = "InstrumentationException.UnableToExtractManifestFileFromAPK";

    public static final String UNABLE_TO_MODIFY_ANDROID_MANIFEST_FILE = "InstrumentationException.UnableToModifyAndroidManifestFile";

    public static final String UNABLE_TO_ZIPALIGN_APK = "InstrumentationException.UnableToZipalignAPK";

    public static final String UNABLE_TO_DEX_INSTRUMENTED_CLASSES = "InstrumentationException.UnableToDexInstrumentedClasses";

    public static final String UNABLE_TO_CONVERT_DEX_TO_JAR = "InstrumentationException.UnableToConvertDexToJar";

    public static final String UNABLE_TO_SIGN_APK_FILE = "InstrumentationException.UnableToSignAPKFile";

    public static final String UNABLE_TO_REMOVE_EXISTING_SIGNATURE = "InstrumentationException.UnableToRemoveExistingSignature";

    public static final String ASPECTJ_PACKAGE_PRESENT = "InstrumentationException.AspectJPackagePresent";

    public static final String DALNONEX_PACKAGE_PRESENT = "InstrumentationException.DALNONEXPackagePresent";

    public static final String OUT_OF_MEMORY_ERROR = "InstrumentationException.OutOfMemoryError";

    public static final String UNABLE_TO_CREATE_PLIST_FILE = "InstrumentationException.UnableToCreatePlistFile";

    public static final String UNABLE_TO_CREATE_BOOMERANG_PROPERTIES_FILE = "InstrumentationException.UnableToCreateBoomerangPropertiesFile";

    public static final String UNSUPPORTED_SCREENS_ANY_DENSITY_FALSE = "InstrumentationException.UnsupportedAndroidManifestPropertyScreensSupportsAnyDensityFalse";

    public static final String UNABLE_TO_SIGN_TOUCH_TEST_AGENT = "InstrumentationException.UnableToSignTouchTestAgent";

}
