/*
 * Extends the shared Android manifest editor to add a service and a URL-scheme intent filter in
 * one of two ways chosen at construction: editing the DOM, which getContent and save then
 * serialize, or editing the raw manifest text through the base class's regex and insertion
 * helpers. Both add methods first query the DOM through manifestNode to see whether the element
 * exists, then change one representation. The constructor also hands the base editor a fixed list
 * of six user permissions. save writes nothing during a dry run.
 */
package com.dalnonex.makeapptouchtestable.manifest;

import com.dalnonex.lib.common.io.file.util.FileOperations;
import com.dalnonex.common.xml2.XmlNode;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationException;

import java.util.regex.Matcher;

public final class ManifestEditor
  extends com.dalnonex.android.manifest.ManifestEditor
{
  /**
   * Chooses DOM or text editing for addServiceWithIndent, addIntent, getContent and save.
   */
  private boolean useDomEditing = false;
  
  public ManifestEditor(boolean useDomForManifest)
  {
    this.useDomEditing = useDomForManifest;
    super.setUserPermissions(new String[] { "android.permission.ACCESS_WIFI_STATE", "android.permission.INTERNET", "android.permission.READ_PHONE_STATE", "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.GET_TASKS" });
  }
  
  public void addService(String name, boolean isExported)
    throws Exception
  {
    addServiceWithIndent(name, isExported, 1);
  }
  
  /**
   * Adds an enabled service with the given exported flag under the application element, unless a
   * service with that name is already present.
   */
  public void addServiceWithIndent(String serviceName, boolean isExported, int indentation)
    throws Exception
  {
    XmlNode application = this.manifestNode.selectSingleNode("//application");
    XmlNode service = application.selectSingleNode("service[@name='" + serviceName + "']");
    if (service == null)
    {
      LOG.info("Adding the service \"" + serviceName + "\" to the manifest.");
      if (this.useDomEditing)
      {
        // Whitespace nodes go before and after the new element so the serialized manifest keeps
        // its indentation at the given level.
        service = new XmlNode(this.document.createElement("service"));
        service.setAttribute("android:name", serviceName);
        service.setAttribute("android:enabled", "true");
        service.setAttribute("android:exported", Boolean.toString(isExported));
        
        InstrumentationUtils.appendIndentLevel(this.document, application, indentation);
        application.appendChild(service.getNode());
        InstrumentationUtils.appendNewline(this.document, application);
        InstrumentationUtils.appendIndentLevel(this.document, application, indentation);
      }
      else
      {
        String serviceStr = "android:name=\"" + serviceName + "\"";
        
        String enabledStr = "android:enabled=\"true\"";
        
        String exportedStr = "android:exported=\"" + Boolean.toString(isExported) + "\"";
        boolean useContentRef = true;
        // Sets the inherited defaultIndent before findIndent, which is given one pattern for an
        // existing service tag and one for an activity tag.
        this.defaultIndent = 2;
        String indent = findIndent("[\\t ]*<(\\s*)service(\\s+)android(\\s*):(\\s*)[^>]+>", "[\\t ]*<(\\s*)activity((\\s*)|(\\s+)[^>]+)>");
        
        StringBuilder buf = new StringBuilder(buildElement("service", indent, useContentRef, new String[] { serviceStr, enabledStr, exportedStr }));
        
        // The text-built element is appended inside the application element of the manifest text.
        appendToParent("application", buf.toString(), false);
      }
    }
    else {
      LOG.debug("The service \"" + serviceName + "\" has already been added; skipping.");
    }
  }
  
  @Override
  public String addIntent(String urlScheme, boolean overwriteExisting)
    throws Exception
  {
    return addIntent(urlScheme, overwriteExisting, 1);
  }
  
  /**
   * Returns the scheme the manifest ends up using: the requested one, or an existing touchtest-
   * scheme when overwriteExisting is false. Throws if no activity has a MAIN/LAUNCHER intent
   * filter.
   */
  @Override
  public String addIntent(String urlScheme, boolean overwriteExisting, int indentation)
    throws Exception
  {
    XmlNode application = this.manifestNode.selectSingleNode("//application");
    
    // The leading // searches the whole document, not just the application node.
    XmlNode mainLauncherIntent = application.selectSingleNode("//intent-filter[action/@name='android.intent.action.MAIN' and category/@name='android.intent.category.LAUNCHER']");
    if (mainLauncherIntent == null)
    {
      LOG.error("Intent Filter node with MAIN and LAUNCHER elements was not found. Unable to proceed.");
      
      throw new InstrumentationException("InstrumentationException.MainLauncherIntentNodeNotFound");
    }
    XmlNode mainActivity = mainLauncherIntent.getParentXmlNode();
    // This search also starts with //, so a filter with this scheme anywhere in the document
    // counts as present.
    XmlNode intentFilter = mainActivity.selectSingleNode("//intent-filter[data/@scheme='" + urlScheme + "']");
    if (intentFilter == null)
    {
      LOG.info("Adding the intent \"" + urlScheme + "\" to the manifest.");
      
      // Looks for a filter already carrying a touchtest- scheme; it is changed only if the text
      // pattern below also finds it.
      XmlNode dataNode = mainActivity.selectSingleNode("intent-filter/data[starts-with(@scheme, 'touchtest-')]");
      
      int defaultIndent = 2;
      Matcher matcher = matchContent("[\\t ]*<(\\s*)intent-filter(\\s*)>(\\s*)<(\\s*)data(\\s+)android(\\s*):(\\s*)scheme(\\s*)=(\\s*)\"touchtest-[^>]*>");
      if ((dataNode != null) && (matcher.find()))
      {
        // Both the DOM attribute and the text are changed so the two stay in step.
        if (overwriteExisting)
        {
          dataNode.setAttribute("android:scheme", urlScheme);
          String tag = matcher.group();
          int start = matcher.start();
          
          Matcher dataMatcher = findMatcher("[\\t ]*<(\\s*)data(\\s+)android(\\s*):(\\s*)scheme(\\s*)=[^>]+>", tag);
          
          // Falls back to an indent of 4, twice defaultIndent.
          String dataIndent = findIndent("[\\t ]*<(\\s*)data(\\s+)android(\\s*):(\\s*)scheme(\\s*)=[^>]+>", tag, defaultIndent + defaultIndent);
          if (dataMatcher.find())
          {
            // dataMatcher offsets are relative to tag. For example, a tag at 500 with data at 14
            // inside it gives 514 in the full content.
            start += dataMatcher.start();
            tag = dataMatcher.group();
          }
          String scheme = "android:scheme=\"" + urlScheme + "\"";
          replaceRange(start, tag, buildElement("data", dataIndent, false, false, new String[] { scheme }));
          
          return urlScheme;
        }
        LOG.debug("The url scheme \"" + dataNode.getAttribute("android:scheme") + "\" has already been added; skipping.");
        // Returns the existing scheme so the caller uses the one already in the manifest.
        return dataNode.getAttribute("android:scheme");
      }
      if (this.useDomEditing) {
        addDomIntentFilter(urlScheme, indentation, mainActivity);
      } else {
        // Text mode indents by the fixed default of 2, not by the indentation argument.
        addTextIntentFilter(urlScheme, defaultIndent);
      }
    }
    else
    {
      LOG.debug("The intent \"" + urlScheme + "\" has already been added; skipping.");
    }
    return urlScheme;
  }
  
  /**
   * Inserts a new intent-filter in front of the closing tag of the activity that holds the
   * MAIN/LAUNCHER filter. No other intent-filter tag may come between the opening tag and the
   * LAUNCHER category, so an earlier activity's filter is not taken for it.
   */
  private void addTextIntentFilter(String urlScheme, int indentation)
  {
    Matcher matcher = matchContent("[\\t ]*<(\\s*)intent-filter(\\s*)(?:(?!intent-filter).)*<(\\s*)action(\\s+)android(\\s*):(\\s*)name(\\s*)=(\\s*)[\"']android.intent.action.MAIN[\"'](\\s*)(?:(?!intent-filter).)*<(\\s*)category(\\s+)android(\\s*):(\\s*)name(\\s*)=(\\s*)[\"']android.intent.category.LAUNCHER[\"'](\\s*).*<(\\s*)/(\\s*)intent-filter(\\s*)>.*<(\\s*)/(\\s*)activity(\\s*)>");
    
    if (matcher.find())
    {
      int index = 0;
      
      String content = matcher.group();
      // The insert point starts at the matched filter and moves to the first closing activity tag
      // inside the match; a match at 800 with the tag 230 into it gives 1030.
      index = matcher.start();
      
      matcher = findMatcher("[\\t ]*</activity>", content);
      if (matcher.find()) {
        index += matcher.start();
      }
      int filterIndent = 1;
      StringBuilder buffer = new StringBuilder();
      buffer.append('\n');
      buffer.append(buildTag("intent-filter", true));
      // The first entry of the inherited FILTER_ATTRIBUTES array is overwritten with the scheme,
      // so it pairs with FILTER_ELEMENT_NAMES[0] in the loop.
      FILTER_ATTRIBUTES[0] = ("android:scheme=\"" + urlScheme + "\"");
      for (int i = 0; i < FILTER_ELEMENT_NAMES.length; i++) {
        buffer.append(buildElement(FILTER_ELEMENT_NAMES[i], "", false, new String[] { FILTER_ATTRIBUTES[i] }));
      }
      buffer.append('\n');
      buffer.append(buildTag("intent-filter", false));
      buffer.append('\n');
      insertElementAt(buffer.toString(), "intent-filter", index, false);
    }
    else
    {
      LOG.error("Pattern matcher failed to detect the intent-filter node containing action \"android.intent.action.MAIN\" and category \"android.intent.category.LAUNCHER\"." + "Pattern matcher needs to be fixed.");
      
      throw new InstrumentationException("InstrumentationException.UnableToParseXMLFile", new String[] { this.manifestFile.getAbsolutePath() });
    }
  }
  
  /**
   * Builds an intent filter with the data scheme, a VIEW action and the BROWSABLE and DEFAULT
   * categories, each child on its own indented line, and appends it to the main activity. With
   * indentation 3, children sit at level 3, the filter's closing tag at 2 and the text after it at
   * 1.
   */
  private void addDomIntentFilter(String urlScheme, int indentation, XmlNode mainActivity)
  {
    XmlNode intentFilter = new XmlNode(this.document.createElement("intent-filter"));
    
    XmlNode dataNode = new XmlNode(this.document.createElement("data"));
    dataNode.setAttribute("android:scheme", urlScheme);
    
    XmlNode actionNode = new XmlNode(this.document.createElement("action"));
    actionNode.setAttribute("android:name", "android.intent.action.VIEW");
    
    InstrumentationUtils.appendNewline(this.document, intentFilter);
    
    InstrumentationUtils.appendIndentLevel(this.document, intentFilter, indentation);
    intentFilter.appendChild(dataNode);
    InstrumentationUtils.appendNewline(this.document, intentFilter);
    InstrumentationUtils.appendIndentLevel(this.document, intentFilter, indentation);
    intentFilter.appendChild(actionNode);
    InstrumentationUtils.appendNewline(this.document, intentFilter);
    
    String[] categories = { "android.intent.category.BROWSABLE", "android.intent.category.DEFAULT" };
    for (String category : categories)
    {
      XmlNode categoryNode = new XmlNode(this.document.createElement("category"));
      categoryNode.setAttribute("android:name", category);
      InstrumentationUtils.appendIndentLevel(this.document, intentFilter, indentation);
      intentFilter.appendChild(categoryNode);
      InstrumentationUtils.appendNewline(this.document, intentFilter);
    }
    InstrumentationUtils.appendIndentLevel(this.document, intentFilter, indentation - 1);
    InstrumentationUtils.appendIndent(this.document, mainActivity);
    mainActivity.appendChild(intentFilter.getNode());
    InstrumentationUtils.appendNewline(this.document, mainActivity);
    InstrumentationUtils.appendIndentLevel(this.document, mainActivity, indentation - 2);
  }
  
  @Override
  public String getContent()
  {
    // In DOM mode a serialization failure is logged and null is returned.
    String outerXml = null;
    if (this.useDomEditing) {
      try
      {
        outerXml = this.document.getOuterXml();
      }
      catch (Exception ex)
      {
        LOG.error("Exception received.", ex);
      }
    } else {
      outerXml = super.getContent();
    }
    return outerXml;
  }
  
  @Override
  public void save()
    throws Exception
  {
    // In a dry run nothing is written; in DOM mode the document goes to the manifest file as
    // UTF-8.
    if (!InstrumentationUtils.dryRun) {
      if (this.useDomEditing)
      {
        FileOperations.writeStringToFile(this.manifestFile, this.document.getOuterXml(), "UTF-8");
      }
      else {
        super.save();
      }
    }
  }
  
  @Override
  public boolean usesIntentFilterNode()
  {
    return this.useDomEditing;
  }
}
