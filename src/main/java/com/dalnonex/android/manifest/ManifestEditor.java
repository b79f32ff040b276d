/*
 * Edits an Android manifest while keeping its original text, by holding it twice: as a raw text
 * buffer that save validates and writes, and as a parsed XML document used for lookups.
 * loadManifest must run first; it fills both and reads the package, application name or label,
 * icon, minSdkVersion and the activities with a singleTop, singleTask or singleInstance launch
 * mode. Edits either splice text located by regular expressions into the buffer, preserving
 * whitespace and comments, or change the document and rebuild the buffer from it. Subclasses
 * choose which route addIntent takes through usesIntentFilterNode.
 */
package com.dalnonex.android.manifest;

import com.dalnonex.lib.common.io.file.util.FileOperations;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationException;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;
import com.dalnonex.common.xml2.XmlDocument;
import com.dalnonex.common.xml2.XmlNode;
import com.dalnonex.common.xml2.XmlUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the internal helper class which is use to extract the application name,
 * application icon, application package name and min sdk version from from the project's
 * manifest file.
 * The whole idea here is to save  all tags, white spaces, xml comments and special characters etc.
 * It should be noted that only defined set of patterns are used in this code to find the substring
 * in the existing manifest.xml and insert the Touchtest required data at the correct position. This
 * patterns may vary depending upon the actual project manifest file.
 */
public abstract class ManifestEditor {

	private static final String MANIFEST_TAG = "manifest";
	private static final String USES_PERMISSION_TAG = "uses-permission";

	protected static final int DEFAULT_INDENT = 2;
	/**
	 * Matches one whole uses-permission start tag together with the tabs or spaces before it, so
	 * findIndent can copy the indentation of an existing permission.
	 */
	private static final String USES_PERMISSION_PATTERN =
		"[\\t ]*<(\\s*)" +
			USES_PERMISSION_TAG +
			"(\\s+)android(\\s*):(\\s*)name(\\s*)=" +
			"[^>]+>";

	/**
	 * Matches the application start tag with its leading tabs or spaces; it supplies the
	 * indentation for a new permission when the manifest has none yet.
	 */
	private static final String APPLICATION_PATTERN = "[\\t ]*<(\\s*)application((\\s*)|(\\s+)[^>]+)>";

	/**
	 * The xml tag names used when editing the manifest.
	 */
	protected final String serviceTag = "service";
	protected final String intentFilterTag = "intent-filter";

	/**
	 * Paired by index with FILTER_ATTRIBUTES; category appears twice because the text-built filter
	 * gets both a BROWSABLE and a DEFAULT category.
	 */
	protected static final String[] FILTER_ELEMENT_NAMES = { "data", "action", "category", "category" };
	/**
	 * Entry 0 is only a prefix: addIntentFilterFallback overwrites it with the full scheme
	 * attribute before use, and since the array is static the overwrite is seen by every instance.
	 */
	protected static final String[] FILTER_ATTRIBUTES = { "android:scheme=",
														  "android:name=\"android.intent.action.VIEW\"",
														  "android:name=\"android.intent.category.BROWSABLE\"",
														  "android:name=\"android.intent.category.DEFAULT\"" };

	/**
	 * Matches an intent-filter whose first child, after whitespace only, is a data tag with a
	 * scheme beginning touchtest-, ending at that data tag's closing bracket.
	 */
	protected static final String TOUCHTEST_SCHEME_PATTERN = "[\\t ]*<(\\s*)intent-filter(\\s*)>(\\s*)<(\\s*)data" +
															 "(\\s+)android(\\s*):" +
															 "(\\s*)scheme(\\s*)=" +
															 "(\\s*)\"touchtest-" +
															 "[^>]*>";

	/*
	 * Matches an intent-filter with the MAIN action followed by the LAUNCHER category,
	 * up to the closing activity tag, like:
	 * <activity>
	 *     <intent-filter>
	 *         <action android:name="android.intent.action.MAIN">
	 *         .
	 *         .
	 *         .
	 *         <category android:name="android.intent.category.LAUNCHER">
	 * From the opening tag to the LAUNCHER category no other intent-filter tag may come between,
	 * so the match starts at the launcher filter, not at an earlier activity's filter.
	 */
	protected static final String MAIN_LAUNCHER_PATTERN = "[\\t ]*<(\\s*)" +
														  "intent-filter" +
														  "(\\s*)(?:(?!intent-filter).)*<(\\s*)action" +
														  "(\\s+)android(\\s*):" +
														  "(\\s*)name(\\s*)=" +
														  "(\\s*)[\"']android.intent.action.MAIN[\"']" +
														  "(\\s*)(?:(?!intent-filter).)*<(\\s*)category" +
														  "(\\s+)android(\\s*):" +
														  "(\\s*)name(\\s*)=" +
														  "(\\s*)[\"']android.intent.category.LAUNCHER[\"']" +
														  "(\\s*).*<(\\s*)/(\\s*)" +
														  "intent-filter" +
														  "(\\s*)>" +
														  ".*<(\\s*)/(\\s*)activity(\\s*)>";

	/*
	 * Pattern starts with any blank space, tab character or space followed by
	 * <data android:scheme=
	 */
	protected static final String DATA_SCHEME_PATTERN = "[\\t ]*<(\\s*)" +
														"data(\\s+)" +
														"android(\\s*):" +
														"(\\s*)scheme(\\s*)=" +
														"[^>]+>";

	protected static final String SERVICE_PATTERN = "[\\t ]*<(\\s*)" +
													"service" +
													"(\\s+)" +
													"android(\\s*):" +
													"(\\s*)[^>]+>";
	protected static final String ACTIVITY_PATTERN = "[\\t ]*<(\\s*)" +
													 "activity" +
													 "((\\s*)|(\\s+)" +
													 "[^>]+)>";

	/*
	 * <activity>
	 * . <>
	 * .    <intent-filter>
	 * .        <action android:name="android.intent.action.MAIN" />
	 * .        <category android:name="android.intent.category.LAUNCHER" />
	 * .    </intent-filter>
	 * . </>
	 * </activity>
	 */
	protected static final String MAIN_ACTION_PATTERN = "[\\t ]*<(\\s*)" +
														"action" +
														"(\\s+)" +
														"android(\\s*):" +
														"(\\s*)name(\\s*)=" +
														"(\\s*)[\"']android.intent.action.MAIN[\"']" +
														"(\\s*)/(\\s*)>" +
														"(\\s|.)*?" +
														"<(\\s*)/(\\s*)" +
														"activity(\\s*)>";
	/**
	 * Includes the leading tabs or spaces, so an insertion at the match start lands before the
	 * indentation of the closing activity line.
	 */
	protected static final String ACTIVITY_CLOSE_PATTERN = "[\\t ]*</activity>";
	protected static final String NEWLINE = "\n";
	protected static final String TAG_OPEN = "<";
	protected static final String TAG_CLOSE = ">";
	/**
	 * Indent level handed to the application-tag fallback in the two-argument findIndent;
	 * addPermission sets it to 1 before use.
	 */
	protected int defaultIndent = 1;

	protected File manifestFile;
	/**
	 * The text that save writes; it follows document only when a method rebuilds it from document,
	 * otherwise the two are edited separately.
	 */
	protected StringBuilder content;
	protected XmlDocument document;

	protected XmlNode manifestNode;
	protected String packageName;
	protected String applicationName;
	protected int minSdkVersion;
	protected String applicationIcon;
	/**
	 * The first stack frame belongs to this class's static initializer, so the logger is named
	 * after ManifestEditor even for subclasses.
	 */
	protected static Log LOG = LogFactory.getLog(new Throwable().getStackTrace()[0].getClassName());

	private List<String> singleInstanceActivityNames = new ArrayList<String>();

	/**
	 * Static, so one array is shared by every editor instance.
	 */
	private static String[] userPermissions;

	public ManifestEditor() {
		super();
	}

	/**
	 * Load the manifest.xml file contents for editing.
	 *
	 * @param filename
	 * @throws Exception
	 */
	public void loadManifest(String filename) throws Exception {

		manifestFile = new File(filename);
		InputStreamReader reader = new InputStreamReader(new FileInputStream(manifestFile), "UTF-8");
		BufferedReader bufferedReader = new BufferedReader(reader);

		try {
			String line;
			// readLine drops each line terminator and one newline is appended per line, so CRLF
			// files come back with LF endings and a final newline.
			content = new StringBuilder();
			line = bufferedReader.readLine();
			while (line != null) {
				content.append(line);
				content.append(NEWLINE);
				line = bufferedReader.readLine();
			}
		} finally {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
			if (reader != null) {
				reader.close();
			}
		}

		// The file is parsed separately from the text; passing false keeps the raw text as content
		// instead of serializing the tree, so formatting and comments survive in unedited parts.
		Document d = XmlUtilities.getXMLDocumentFromFile(manifestFile);
		setDocument(new XmlDocument(d), false);

		packageName = manifestNode.getAttribute("package");
		applicationName = document.selectString("/manifest/application/@name");
		// Falls back to the label when the name attribute is absent or empty.
		if (applicationName == null || applicationName.isEmpty()) {
			applicationName = document.selectString("/manifest/application/@label");
		}
		applicationIcon = document.selectString("/manifest/application/@icon");
		String minSdkVersionStr = document.selectString("/manifest/uses-sdk/@minSdkVersion");
		// An absent or empty value leaves minSdkVersion at 0; a non-numeric value makes
		// Integer.parseInt throw NumberFormatException and ends the load.
		if (minSdkVersionStr != null && ! minSdkVersionStr.isEmpty()) {
			minSdkVersion = Integer.parseInt(minSdkVersionStr);
		}

		NodeList activityNodes = manifestNode.selectNodeList("/manifest/application/activity");
		if (activityNodes != null) {
			for (int i = 0; i < activityNodes.getLength(); i++) {
				Node activityNode = activityNodes.item(i);
				Node launchModeNode = activityNode.getAttributes().getNamedItem("android:launchMode");
				// A missing launchMode becomes an empty string, which matches none of the three
				// modes; the comparison ignores case and surrounding spaces.
				String launchMode = (launchModeNode != null ? launchModeNode.getNodeValue() : "").trim();
				if (launchMode.equalsIgnoreCase("singleTop") || launchMode.equalsIgnoreCase("singleInstance") || launchMode.equalsIgnoreCase("singleTask")) {
					Node nameNode = activityNode.getAttributes().getNamedItem("android:name");
					if (nameNode != null) {
						singleInstanceActivityNames.add(nameNode.getNodeValue().trim());
					}
				}
			}
		}

	}

	/**
	 * Validation runs after document and manifestNode are replaced but before content is, so a
	 * rejected document leaves the old text; newContent true swaps the buffer for the serialized
	 * tree, losing the original layout.
	 */
	public void setDocument(XmlDocument d, boolean newContent) throws Exception {
		document = d;
		manifestNode = this.document.selectSingleNode("//manifest");
		validateScreenSupport();
		if (newContent) {
			content = new StringBuilder(document.getOuterXml());
		}
	}

	/**
	 * Throws an InstrumentationException only when supports-screens has android:anyDensity equal
	 * to false, ignoring case; a missing element or attribute passes.
	 */
	void validateScreenSupport() throws Exception {
		XmlNode node = manifestNode.selectSingleNode("//supports-screens");
		if (node != null) {
			String valueStr = node.getAttribute("android:anyDensity");
			if (valueStr != null && valueStr.equalsIgnoreCase(Boolean.toString(false))) {
				throw new InstrumentationException("InstrumentationException.UnsupportedAndroidManifestPropertyScreensSupportsAnyDensityFalse");
			}
		}
	}

	/**
	 * Returns the editor's own list, so a caller's changes affect it.
	 */
	public List<String> getSingleInstanceActivityNames() {
		return singleInstanceActivityNames;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getApplicationIcon() {
		return applicationIcon;
	}

	public int getMinSdkVersion() {
		return minSdkVersion;
	}

	public void addPermission(final String permissionId) throws Exception {
		addPermission(permissionId, 1);
	}

	/**
	 * Adds the permission both as a node in the document and as text in content, so it is present
	 * whichever representation is later written; a permission already present under that name is
	 * left alone.
	 */
	public void addPermission(final String permissionId, final int levels) throws Exception {
		final XmlNode permission = manifestNode.selectSingleNode("//uses-permission[@name='" + permissionId + "']");
		if (permission == null) {
			// add it
			LOG.info("Adding the permission \"" + permissionId +"\" to the manifest.");
			final XmlNode node = new XmlNode(document.createElement("uses-permission"));
			node.setAttribute("android:name", permissionId);
			// In the document the node is wrapped as indent, element, newline, indent, leaving the
			// next sibling indented.
			InstrumentationUtils.appendIndentLevel(document, manifestNode, levels);
			manifestNode.appendChild(node.getNode());
			InstrumentationUtils.appendNewline(document, manifestNode);
			InstrumentationUtils.appendIndentLevel(document, manifestNode, levels);

			final String nameAttribute = "android:name=\"" + permissionId + "\"";
			defaultIndent = 1;
			// With prependNewLine true and appendNewLine false this yields a newline, the found
			// indentation and <uses-permission android:name="X" />; the indentation comes from an
			// existing permission line, else from the application line, else four spaces.
			final String permissionElement = buildElement(USES_PERMISSION_TAG,
					findIndent(USES_PERMISSION_PATTERN, APPLICATION_PATTERN),
					false, nameAttribute);

			// Inserts after the last existing uses-permission element, or before the closing
			// manifest tag when there is none.
			insertElement(USES_PERMISSION_TAG, permissionElement, false);
		} else {
			LOG.debug("The permission \"" + permissionId + "\" has already been added; skipping.");
		}
	}

	public String getContent(){
		return content.toString();
	}

	public boolean hasApplication() throws Exception {
		return (document.selectSingleNode("/manifest/application") != null);

	}
	public void verifyManifestPermissions() {
		InstrumentationUtils.verifyReadWritePermissions(manifestFile);
	}

	/**
	 * Write the updated contents back to the manifest.xml file.
	 *
	 * @throws Exception
	 */
	public void save() throws Exception {
		// A dry run skips both validation and writing; otherwise unparsable content throws before
		// the file is touched, so a failed edit never overwrites the manifest.
		if (!InstrumentationUtils.dryRun) {
			// Validate our xml data before writing to file.
			validateXml();
			// Write to the manifest:
			FileOperations.writeStringToFile(manifestFile, content.toString(), "UTF-8");
		}
	}

	/**
	 * Builds a well formated self closing XML start tag or element.
	 * <p>
	 * Use this helper for to generate new XML.
	 * IE: &lt;uses-permission android:name="someAndroidPermission"/&gt;
	 * <p>
	 * NOTE: This doesn't work on existing XML because it doesn't know how to
	 * find the existing indents, etc. You must find those first and then call
	 * overloaded methods below.
	 */
	protected String buildElement(String tagName, int levels, String... attrs) {
		// Example: buildElement("data", 1, attr) gives a newline, four spaces, <data attr />, a
		// newline and four spaces again, the trailing indentation placing whatever follows.
		return buildElement(tagName, levels, true, attrs);
	}

	protected String buildElement(String tagName, int levels,
			boolean appendNewLine, String... attrs) {
		return buildElement(tagName, indent(levels), appendNewLine, attrs);
	}

	protected String buildElement(String tagName, String leadingWS,
			boolean appendNewLine, String... attrs) {
		return buildElement(tagName, leadingWS, true, appendNewLine, attrs);
	}

	/**
	 * Every attribute is followed by a space, so the tag always ends with " />", and with no
	 * attributes the result is <tag />.
	 */
	protected String buildElement(String tagName, String leadingWS,
			boolean prependNewLine, boolean appendNewLine, String... attrs) {

		final StringBuilder sb = new StringBuilder();

		if (prependNewLine) {
			sb.append(NEWLINE);
		}

		sb.append(leadingWS);
		sb.append(TAG_OPEN);
		sb.append(tagName);
		sb.append(" ");
		for (final String attr : attrs) {
			sb.append(attr);
			sb.append(" ");

		}
		sb.append("/");
		sb.append(TAG_CLOSE);

		// The newline is followed by the same leading whitespace so the next content starts at
		// this element's indentation.
		if (appendNewLine) {
			sb.append(NEWLINE);
			sb.append(leadingWS);
		}

		return sb.toString();
	}

	protected String buildTag(String tagName, boolean start) {
		final StringBuilder sb = new StringBuilder();
		sb.append(TAG_OPEN);
		if (!start) {
			sb.append("/");
		}
		sb.append(tagName);
		sb.append(TAG_CLOSE);
		return sb.toString();
	}

	/**
	 * Inserts a well formated self closing element into the manifest.
	 */
	protected void insertElement(String tagName, String element, boolean append) {
		insertElement(tagName, element, "manifest", append);
	}

	protected void insertElement(String tagName, String element, String parentTagName, boolean append) {
		// Opening tag of tagName, self-closing ones included; after the name only whitespace or >
		// may follow, so a longer tag name that merely starts with tagName does not match.
		final String startElementPatternStr = "[\\t ]*<(\\s*)" +
						 tagName + "((\\s*)|((\\s+)[^>]*?))>";
		// Either a closing tag or a self-closing element, so the position after the last match
		// falls behind the final sibling in either form.
		final String endElementPatternStr = "(<(\\s*)/(\\s*)" +
					tagName + "(\\s*)>)|" +
					"(<(\\s*)" + tagName + "(\\s+)[^>]*(/(\\s*))>)";
		final Matcher startElementMatcher = matchContent(startElementPatternStr);
		final Matcher endElementMatcher = matchContent(endElementPatternStr);

		// Appending uses the first start tag and inserts before it; otherwise the text goes after
		// the last end tag found.
		final int insertPosition = append ?
								   findPosition(false, append, startElementMatcher) :
								   findPosition(false, append, endElementMatcher);
		insertElementAt(element, parentTagName, insertPosition, append);
	}
	/**
	 * A negative position means no sibling was found, so the text goes into the parent instead,
	 * which throws IllegalArgumentException if the parent tag is absent too.
	 */
	protected void insertElementAt(String element, String parentTagName, int insertPosition, boolean append) {
		if (insertPosition >= 0) {
			content.insert(insertPosition, element);
		} else {
			appendToParent(parentTagName, element, append);
		}
	}

	protected Matcher matchContent(String p) {
		// Matches a snapshot of content taken now, so its positions are valid only until content
		// next changes.
		return findMatcher(p, content.toString());
	}
	protected Matcher findMatcher(String p, String target) {
		return Pattern.compile(p, Pattern.DOTALL).matcher(target);
	}

	protected void replaceStart(final String oldString, final String newString) {
		replaceRange(0, oldString, newString);
	}

	/**
	 * Deletes oldString.length() characters at start and inserts newString there; the caller must
	 * ensure that range holds oldString.
	 */
	protected void replaceRange(final int start, final String oldString, final String newString) {
		content.delete(start, start + oldString.length());
		content.insert(start, newString);
	}

	/**
	 * Four spaces per level; zero or a negative level gives an empty string.
	 */
	protected String indent(int levels) {
		final int indentSpaces = 4;
		final StringBuilder indent = new StringBuilder();
		for (int i = 0; i < levels*indentSpaces; i++) {
			indent.append(" ");
		}
		return indent.toString();
	}

	/**
	 * With append only the first match counts, giving its end for a close tag and its start
	 * otherwise; without append the last match counts, giving its start for a close tag and its
	 * end otherwise. Returns -1 when nothing matches.
	 */
	private int findPosition(boolean closeTag, boolean append, final Matcher matcher) {
		int insertPosition = -1;
		boolean found = matcher.find();

		if (found) {
			if (append) {
				if (closeTag) {
					insertPosition = matcher.end();
				} else {
					insertPosition = matcher.start();
				}
			} else {
				while (found) {
					if (closeTag) {
						insertPosition = matcher.start();
					} else {
						insertPosition = matcher.end();
					}
					found = matcher.find();
				}
			}
		}
		return insertPosition;
	}
	/**
	 * With append the text goes right after the first opening tag of the parent, otherwise right
	 * before its last closing tag.
	 */
	protected void appendToParent(final String openingTag, String text, boolean append) {
			final String openingTagPatternStr = "<(\\s*)" + openingTag + "([^>]*?>)";
			final String closingTagPattern = "(<(\\s*)/(\\s*)" + openingTag + "(\\s*)>)";
			final Matcher openingTagMatcher = matchContent(openingTagPatternStr);
			final Matcher closingTagMatcher = matchContent(closingTagPattern);

			final int insertPosition = append ?
							findPosition(true, append, openingTagMatcher) :
							findPosition(true, append, closingTagMatcher);
			if (insertPosition < 0) {
					throw new IllegalArgumentException("Cannot append child node to a nonexistant parent node = <"
					+ openingTag + ">");
			}
			content.insert(insertPosition, text);
	}

	/**
	 * Returns the run of tabs and spaces at the start of text, or null when there is none or text
	 * is null.
	 */
	protected String leadingWhitespace(final String text) {
		if (text == null) {
			return null;
		}
		final Matcher matcher = findMatcher("^[\\t ]+", text);
		if (matcher.find()) {
			return matcher.group();
		}
		return null;
	}

	/**
	 * Tries startPattern with no default, then fallbackPattern with defaultIndent levels, so the
	 * result is null only when defaultIndent is 0 or less and neither pattern yields leading
	 * whitespace.
	 */
	protected String findIndent(final String startPattern, final String fallbackPattern) {
		String indent = findIndent(startPattern, null, 0);
		if (indent == null) {
			indent = findIndent(fallbackPattern, null, defaultIndent);
		}
		return indent;
	}
	protected String findIndentAt(String startPattern, int levels) {
		return findIndent(startPattern, null, levels);
	}
	/**
	 * The content parameter shadows the field; null searches the field. Example:
	 * DATA_SCHEME_PATTERN with default 4 returns the data line's own leading spaces, or 16 spaces
	 * when it has none or does not match.
	 */
	protected String findIndent(String startPattern, String content, int defaultIndentLevel) {
		String indent = defaultIndentLevel <= 0 ? null : indent(defaultIndentLevel);
		String patternContent = null;
		Matcher matcher = content == null ? matchContent(startPattern) : findMatcher(startPattern, content);
		if (matcher.find()) {
			patternContent = leadingWhitespace(matcher.group());
			indent = patternContent != null ? patternContent : indent;
		}
		return indent;
	}
	/**
	 * Add a intent filter in the manifest.xml file.
	 *
	 * @param urlScheme
	 * @param replaceExistingScheme
	 * @return String
	 * @throws Exception
	 */
	public String addIntent(String urlScheme, boolean replaceExistingScheme) throws Exception {
		return addIntent(urlScheme, replaceExistingScheme, 1);
	}
	/**
	 * Ensures the launcher activity has a filter for urlScheme. If present, nothing changes; if a
	 * touchtest- scheme is found in both document and text, it is replaced when
	 * replaceExistingScheme is set, else its value is returned; otherwise a new filter is added by
	 * text or by document, as usesIntentFilterNode decides.
	 */
	public String addIntent(String urlScheme, boolean replaceExistingScheme, int indentLevels) throws Exception {
		// Because // is an absolute XPath path, this search, like the scheme check below, covers
		// the whole document rather than only the application element.
		XmlNode mainLauncherNode = manifestNode.selectSingleNode("//application").selectSingleNode("//intent-filter[action/@name='android.intent.action.MAIN' and category/@name='android.intent.category.LAUNCHER']");
		if (mainLauncherNode == null) {
			LOG.error("Intent Filter node with MAIN and LAUNCHER elements was not found. Unable to proceed.");
			throw new InstrumentationException("InstrumentationException.MainLauncherIntentNodeNotFound");
		}
		XmlNode parentXmlNode = mainLauncherNode.getParentXmlNode();

		XmlNode existingUrlSchemeNode = parentXmlNode.selectSingleNode("//intent-filter[data/@scheme='" + urlScheme + "']");
		if (existingUrlSchemeNode == null) {
			// if it is not there then add it
			LOG.info("Adding the intent \"" + urlScheme +"\" to the manifest.");

			// This path is relative, so only intent-filters that are direct children of the
			// launcher activity count.
			final XmlNode existingTouchTestUrlSchemeNode = parentXmlNode.selectSingleNode("intent-filter/data[starts-with(@scheme, 'touchtest-')]");
			final int levels = 2;

			final Matcher touchtestSchemeUrlMatcher = matchContent(TOUCHTEST_SCHEME_PATTERN);

			boolean touchTestSchemeFound = existingTouchTestUrlSchemeNode != null;

			// The scheme must be found in both the document and the text; if the text pattern
			// misses it, for example because data is not the filter's first child, a new filter is
			// added instead.
			if (touchTestSchemeFound) {
				if (!touchtestSchemeUrlMatcher.find()) {
					touchTestSchemeFound = false;
				}
			}

			if (touchTestSchemeFound) {
				// if one of our previous startup schemes exists, then we're just updating that.
				if (replaceExistingScheme) {
					// setAttribute changes only the document, not content, so the matcher
					// positions used below stay valid and the text is replaced separately.
					existingTouchTestUrlSchemeNode.setAttribute("android:scheme", urlScheme);

					// inserting URLScheme node
					final String touchTestSchemeFilter = touchtestSchemeUrlMatcher.group();
					final int startPos = touchtestSchemeUrlMatcher.start();
					final Matcher dataSchemeMatcher =
							findMatcher(DATA_SCHEME_PATTERN, touchTestSchemeFilter);

					// The default of 2 + levels gives four levels, 16 spaces, when the data line
					// has no leading whitespace.
					String indent = findIndent(DATA_SCHEME_PATTERN, touchTestSchemeFilter, 2 + levels);
					int pos = startPos;
					String match = touchTestSchemeFilter;
					if (dataSchemeMatcher.find()) {
						// dataSchemeMatcher ran on the matched substring, so its offset is added
						// to the filter's start to address content.
						pos += dataSchemeMatcher.start();
						match = dataSchemeMatcher.group();
					}
					// No newlines are added, and the replaced match already included the old
					// line's indentation, so the surrounding layout is kept.
					final String newElement = buildElement("data", indent,
							false, false, "android:scheme=\"" + urlScheme
									+ "\"");
					replaceRange(pos, match, newElement);
				} else {
					LOG.debug("The url scheme \"" + existingTouchTestUrlSchemeNode.getAttribute("android:scheme") +"\" has already been added; skipping.");
					// Returns the existing scheme, not the requested one.
					return existingTouchTestUrlSchemeNode.getAttribute("android:scheme");
				}
			} else {
				// The fallback changes only the text in content; appendIntentFilter changes the
				// document and then rebuilds content, which save writes, from it.
				if (!usesIntentFilterNode()) {
					addIntentFilterFallback(urlScheme, levels);
				} else {
					appendIntentFilter(urlScheme, indentLevels, parentXmlNode);
				}
			}
		} else {
			LOG.debug("The intent \"" + urlScheme +"\" has already been added; skipping.");
		}
		return urlScheme;
	}

	private void addIntentFilterFallback(final String urlScheme, final int levels) {
		//no intent-filter node for touchtest scheme found in the manifest, adding it.
		String mainClosedIntentFilterStr = null;
		// The greedy .* at the pattern's end runs to the last </activity> in the text, so the
		// match starts at the launcher filter but may span later activities.
		final Matcher mainLauncherFilterMatcher = matchContent(MAIN_LAUNCHER_PATTERN);

		int pos = -1;
		if (mainLauncherFilterMatcher.find()) {
			mainClosedIntentFilterStr = mainLauncherFilterMatcher.group();
			pos = mainLauncherFilterMatcher.start();
			// With levels 2, these default to 12 spaces for the filter tags and 16 for its
			// children when the matched text gives no leading whitespace.
			String indent = findIndent(MAIN_LAUNCHER_PATTERN, mainClosedIntentFilterStr, levels + 1);
			String elementIndent = findIndent(MAIN_ACTION_PATTERN, mainClosedIntentFilterStr, levels + 2);
			// insert the new filter just before the closing activity tag
			final Matcher activityCloseMatcher = findMatcher(ACTIVITY_CLOSE_PATTERN, mainClosedIntentFilterStr);
			if (activityCloseMatcher.find()) {
				// The first closing activity tag inside the match belongs to the launcher
				// activity, and the pattern includes its indentation, so the filter lands before
				// that line.
				pos += activityCloseMatcher.start();
			}
			final StringBuilder newElement = new StringBuilder();
			newElement.append(NEWLINE);
			newElement.append(indent);
			newElement.append(buildTag(intentFilterTag, true));

			FILTER_ATTRIBUTES[0] = "android:scheme=\"" + urlScheme + "\"";

			// Emits data with the scheme, action VIEW, then the BROWSABLE and DEFAULT categories,
			// each on its own line at elementIndent.
			for (int index = 0; index < FILTER_ELEMENT_NAMES.length; index++) {
				newElement.append(buildElement(FILTER_ELEMENT_NAMES[index], elementIndent, false,
						FILTER_ATTRIBUTES[index]));
			}
			newElement.append(NEWLINE);
			newElement.append(indent);
			newElement.append(buildTag(intentFilterTag, false));
			newElement.append(NEWLINE);
			// pos is never negative here, so the text is inserted directly and the parent name is
			// not used.
			insertElementAt(newElement.toString(), intentFilterTag, pos, false);
		} else {
			// We were not able to find MAIN_LAUNCHER_PATTERN
			LOG.error("Pattern matcher failed to detect the intent-filter node containing " +
					  "action \"android.intent.action.MAIN\" and category \"android.intent.category.LAUNCHER\"." +
					  "Pattern matcher needs to be fixed.");
			throw new InstrumentationException("InstrumentationException.UnableToParseXMLFile",
											   new String[] {manifestFile.getAbsolutePath()});
		}
	}

	/**
	 * Builds the filter in the document, attaches it to the launcher activity and regenerates
	 * content from the serialized document; the original text layout is lost, and earlier text
	 * edits survive only if they were also made in the document, as addPermission and the scheme
	 * replacement do.
	 */
	private void appendIntentFilter(String urlScheme, int indentLevels, XmlNode parentXmlNode) {

		// adding intent filter node from the scratch in xmlDocument
		XmlNode intentNode = new XmlNode(document.createElement("intent-filter"));
		XmlNode dataNode = new XmlNode(document.createElement("data"));
		dataNode.setAttribute("android:scheme", urlScheme);
		XmlNode actionNode = new XmlNode(document.createElement("action"));
		actionNode.setAttribute("android:name", "android.intent.action.VIEW");

		InstrumentationUtils.appendNewline(document, intentNode);

		InstrumentationUtils.appendIndentLevel(document, intentNode, indentLevels);
		intentNode.appendChild(dataNode);

		InstrumentationUtils.appendNewline(document, intentNode);
		InstrumentationUtils.appendIndentLevel(document, intentNode, indentLevels);
		intentNode.appendChild(actionNode);

		InstrumentationUtils.appendNewline(document, intentNode);

		String[] catnames = { "android.intent.category.BROWSABLE", "android.intent.category.DEFAULT" };
		for (String catname : catnames) {
			XmlNode catNode = new XmlNode(document.createElement("category"));
			catNode.setAttribute("android:name", catname);
			InstrumentationUtils.appendIndentLevel(document, intentNode, indentLevels);
			intentNode.appendChild(catNode);
			InstrumentationUtils.appendNewline(document, intentNode);
		}

		// Children sit at indentLevels; this puts the filter's closing tag one level shallower.
		InstrumentationUtils.appendIndentLevel(document, intentNode, indentLevels - 1);
		// append the intent filter node to the launcher activity
		InstrumentationUtils.appendIndent(document, parentXmlNode);
		parentXmlNode.appendChild(intentNode.getNode());
		InstrumentationUtils.appendNewline(document, parentXmlNode);
		InstrumentationUtils.appendIndentLevel(document, parentXmlNode, indentLevels - 2);
		content = new StringBuilder(document.getOuterXml());
	}

	/**
	 * Validate the manifest.xml file after editing to make sure it is still a valid
	 * XML file.
	 *
	 * @throws Exception
	 */
	private void validateXml() throws Exception {
		// The parsed result is discarded; the call serves only to throw when content cannot be
		// parsed.
		XmlUtilities.getXMLDocument(content.toString());
	}

	/**
	 * True selects the document-based appendIntentFilter in addIntent, false the text-based
	 * fallback.
	 */
	public abstract boolean usesIntentFilterNode();

	public String[] getUserPermissions() {
		return userPermissions;
	}

	public void setUserPermissions(String[] userPermissions) {
		this.userPermissions = userPermissions;
	}
}
