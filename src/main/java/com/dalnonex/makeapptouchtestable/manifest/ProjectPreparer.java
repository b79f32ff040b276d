/*
 * Android project instrumenter for this tool. The static block sets the jar lists, jar directory
 * and task prefix read by AndroidProjectInstrumenter. build runs the base build, then rewrites
 * single-instance activity sources, then writes the TouchTest URL string resource.
 * setUseDomForManifest assigns this package's ManifestEditor, which prepareManifest casts to, so
 * it must run before prepareManifest.
 */
package com.dalnonex.makeapptouchtestable.manifest;

import com.dalnonex.android.manifest.AndroidProjectInstrumenter;
import com.dalnonex.android.manifest.EclipseProject;
import com.dalnonex.lib.common.io.file.util.FileOperations;
import com.dalnonex.common.xml2.XmlDocument;
import com.dalnonex.common.xml2.XmlNode;
import com.dalnonex.common.xml2.XmlStreamWriterFormatted;
import com.dalnonex.common.xml2.XmlUtilities;
import com.dalnonex.makeapptouchtestable.instrument.ActivityConfigurer;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;

import java.io.File;
import java.io.StringWriter;

import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;

public class ProjectPreparer
  extends AndroidProjectInstrumenter
{
  static
  {
    jarsDirName = "TouchTestDriver";
    // weavingJars repeats the three driver jars from libJars but not aspectjrt.jar.
    libJars = new String[] { "TouchTestDriver.jar", "TouchTestDriver-APIv11.jar", "TouchTestDriver-APIv12.jar", "aspectjrt.jar" };
    dependencyJars = new String[] { "TouchTestDriverAntTasks.jar", "aspectjrt.jar", "aspectjtools.jar", "core.jar", "commons-codec-1.10.jar", "commons-logging-1.0.4.jar", "httpclient-4.3.3.jar", "httpcore-4.3.2.jar", "cordova-3.7.2.jar" };
    
    weavingJars = new String[] { "TouchTestDriver.jar", "TouchTestDriver-APIv11.jar", "TouchTestDriver-APIv12.jar" };
    
    taskPrefix = "touchtest";
  }
  
  @Override
  public void build()
    throws Exception
  {
    // Sources and the URL resource are handled only after the base build has run.
    super.build();
    generateSources();
    writeTouchTestUrlResource();
  }
  
  @Override
  public void prepareManifest()
    throws Exception
  {
    // Permissions are checked before the service is added and before the base manifest steps run.
    this.manifest.verifyManifestPermissions();
    
    // Like the intent, the service goes into only one side (text or DOM), so the preview build
    // that runs first must not add it or the real build adds it a second time.
    if (!InstrumentationUtils.dryRun) {
      ((ManifestEditor)this.manifest).addService("com.dalnonex.android.touchtest.TouchTestService", false);
    }
    
    super.prepareManifest();
  }
  
  public void generateSources()
    throws Exception
  {
    // Turns the manifest package into a path, so "com.example.app" becomes com/example/app with
    // the platform separator.
    String pkg = this.manifest.getPackageName().replace('.', File.separatorChar);
    for (String activityName : this.manifest.getSingleInstanceActivityNames())
    {
      // Only the last dotted segment is kept, so ".MainActivity" and "com.x.MainActivity" both
      // give MainActivity, looked up under the manifest package path.
      String[] parts = activityName.split("\\.");
      if (parts.length > 1) {
        activityName = parts[(parts.length - 1)];
      }
      // Gradle projects keep sources under src/main/java, others directly under src.
      String gradleStr = this.gradleLayout ? File.separator + "main" + File.separator + "java" : "";
      
      String classFilePath = this.projectDir + File.separator + "src" + gradleStr + File.separator + pkg + File.separator + activityName + ".java";
      // Activities without a matching source file are skipped without a message.
      if (new File(classFilePath).exists())
      {
        ActivityConfigurer configurer = new ActivityConfigurer(this.projectDir.getAbsolutePath(), classFilePath, activityName, this.reporter);
        
        // The file is prepared before configure runs on it.
        configurer.prepareActivityFile();
        configurer.configure();
      }
    }
  }
  
  /**
   * Sets the string resource com.dalnonex.touchtest.url in res/values/touchtest.xml to targetUrl
   * plus "/touchtest", so "X" becomes "X/touchtest". Creates the file when it is absent.
   */
  private void writeTouchTestUrlResource()
    throws Exception
  {
    String resourceKey = "com.dalnonex.touchtest.url";
    String resourceValue = this.targetUrl + "/touchtest";
    File touchTestFile = new File(this.projectDir + File.separator + "res" + File.separator + "values" + File.separator + "touchtest.xml");
    if (touchTestFile.exists())
    {
      this.log.info("Loading " + touchTestFile);
      InstrumentationUtils.verifyReadWritePermissions(touchTestFile);
      
      Document document = XmlUtilities.getXMLDocumentFromFile(touchTestFile);
      XmlDocument xmlDoc = new XmlDocument(document);
      
      // A file without a resources root element is left unchanged, with a warning.
      XmlNode resourcesNode = xmlDoc.selectSingleNode("/resources");
      if (resourcesNode == null)
      {
        this.log.warn("touchtest.xml file is missing the \"resources\" element; cannot modify.");
      }
      else
      {
        // An existing string with this name is updated in place; otherwise a new one is appended.
        XmlNode resourceNode = resourcesNode.selectSingleNode("string[@name='" + resourceKey + "']");
        if (resourceNode == null)
        {
          resourceNode = new XmlNode(document.createElement("string"));
          resourceNode.setAttribute("name", resourceKey);
          resourcesNode.appendChild(resourceNode);
        }
        resourceNode.setTextContent(resourceValue);
        if (InstrumentationUtils.dryRun) {
          this.log.debug("Running in preview mode; touchtest.xml file will not be modified.");
        } else {
          FileOperations.writeStringToFile(touchTestFile, xmlDoc.getOuterXml(), "UTF-8");
        }
      }
    }
    else
    {
      this.log.info("The " + touchTestFile + " file does not exist; creating it.");
      
      File valuesDir = touchTestFile.getParentFile();
      // An existing values directory is checked for access; if it is missing and cannot be
      // created, the method logs and returns without throwing.
      if (valuesDir.exists())
      {
        InstrumentationUtils.verifyReadWritePermissions(touchTestFile.getParentFile());
      }
      else if (!valuesDir.mkdirs())
      {
        this.log.error("Failed to create the " + valuesDir + " directory.");
        
        return;
      }
      StringWriter output = new StringWriter();
      // Produces a resources element holding a single string element with the URL.
      XMLStreamWriter xmlStreamWriter = new XmlStreamWriterFormatted(output);
      xmlStreamWriter.writeStartDocument();
      xmlStreamWriter.writeStartElement("resources");
      xmlStreamWriter.writeStartElement("string");
      xmlStreamWriter.writeAttribute("name", resourceKey);
      xmlStreamWriter.writeCharacters(resourceValue);
      xmlStreamWriter.writeEndElement();
      xmlStreamWriter.writeEndElement();
      xmlStreamWriter.writeEndDocument();
      xmlStreamWriter.flush();
      if (!InstrumentationUtils.dryRun) {
        FileOperations.writeStringToFile(touchTestFile, output.toString(), "UTF-8");
      }
    }
  }
  
  /**
   * cleanup and shutdown do nothing for this project type.
   */
  @Override
  public void cleanup() {}
  
  @Override
  public void shutdown()
    throws Exception
  {}
  
  @Override
  protected EclipseProject createProjectEditor()
  {
    return new com.dalnonex.makeapptouchtestable.posttouchtest.PostCompileTouchTestConfig();
  }
  
  @Override
  public void setUseDomForManifest(boolean domValue)
  {
    // Each call replaces the editor with a new one, dropping any changes not yet saved.
    this.manifest = new ManifestEditor(domValue);
  }
  
  @Override
  public boolean shouldCheckMinSdk()
  {
    // The minimum SDK check is always requested for this project type.
    return true;
  }
}
