/*
 * Adapts the shared app registrar to this tool. The static block registers the help text and the
 * options the command accepts; the constructor writes the tool names into static fields of
 * InstrumentationUtils before the arguments are set. The overrides supply the ComponentFactory,
 * read the overwriteapp flag, and create the mobile app object in the repository, then read it
 * back by type, name and path.
 */
package com.dalnonex.makeapptouchtestable;

import com.dalnonex.android.manifest.AbstractAppRegistrar;
import com.dalnonex.android.manifest.PlatformTarget;
import com.dalnonex.android.manifest.ProjectRegistry;
import com.dalnonex.common.localization.AppLocalizer;
import com.dalnonex.common.repository.webservice.ObjectSet;
import com.dalnonex.common.repository.webservice.Reference;
import com.dalnonex.common.repository.webservice.RepositoryService;
import com.dalnonex.common.repository.webservice.Selector;
import com.dalnonex.common.xml2.XmlUtilities;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MakeAppTouchTestableCommand
  extends AbstractAppRegistrar
{
  public static final String APP_NAME = "MakeAppTouchTestable";
  public static final String TOUCH_TEST_NAME = "TouchTest";
  public static final String ABBREVIATION = "MATT";
  /**
   * Set by readOptions and passed on to the repository when the app object is created.
   */
  private boolean overwriteApp;
  
  public MakeAppTouchTestableCommand()
  {
    InstrumentationUtils.appName = APP_NAME;
    InstrumentationUtils.projectName = TOUCH_TEST_NAME;
    InstrumentationUtils.toolAbbreviation = ABBREVIATION;
  }
  
  public MakeAppTouchTestableCommand(final String[] args)
  {
    // this() runs first, so the tool names are set before setArguments processes the arguments.
    this();
    setArguments(args);
  }
  
  /**
   * Runs once at class load and adds to the inherited validOptions collection shared by all
   * instances.
   */
  static
  {
    usageText = AppLocalizer.getLocalizedString("MakeAppTouchTestable.Help", new Object[0]);
    
    validOptions.add("url");
    validOptions.add("username");
    validOptions.add("password");
    validOptions.add("tenant");
    validOptions.add("appobjectname");
    validOptions.add("donotcreateapp");
    validOptions.add("launchurl");
    validOptions.add("overwriteapp");
    validOptions.add("universalapp");
    validOptions.add("touchtestagent");
    validOptions.add("appidprefix");
  }
  
  @Override
  protected final void readOptions()
  {
    // The base options are read first; only overwriteapp is added here.
    super.readOptions();
    overwriteApp = getBooleanOption(parsedArguments, "overwriteapp");
  }
  
  @Override
  protected final ProjectRegistry createProjectRegistry()
  {
    return new ComponentFactory();
  }
  
  @Override
  protected com.dalnonex.common.repository.webservice.Object createMobileAppObject(PlatformTarget platform, String appObjectName, RepositoryService repo, com.dalnonex.common.repository.webservice.Object appIcon)
    throws Exception
  {
    com.dalnonex.common.repository.webservice.Object retObj = null;
    com.dalnonex.common.repository.webservice.Object object = new com.dalnonex.common.repository.webservice.Object();
    object.setType("mobileapp");
    object.setName(appObjectName);
    object.setPath("/");
    
    // The platform's app descriptor is parsed as XML and its root element becomes the object body.
    Document doc = XmlUtilities.getXMLDocument(platform.getAppDescriptor(), true);
    Element fragment = doc.getDocumentElement();
    object.setBodyDOM(fragment);
    if (appIcon != null) {
      // When an icon was uploaded, the new object references it as its "image", with the fixed
      // version "1".
      object.setReferences(new Reference[] { new Reference("image", appIcon.getPath(), appIcon.getName(), "1") });
    }
    String tenantId = null;
    
    // tenant may be null; the id returned by the create call is then used for the lookup.
    tenantId = repo.createObjectWithAuthentication(tenant, username, password, object, overwriteApp);
    String lookupTenantId = tenant;
    if (tenant == null) {
      lookupTenantId = tenantId;
    }
    Selector selector = new Selector();
    selector.setObjectType("mobileapp");
    selector.setObjectName(object.getName());
    selector.setPath(object.getPath());
    // The object is looked up again by type, name and path; the first match is returned, or null
    // when the list is missing or empty.
    ObjectSet os = repo.getListWithAuthentication(lookupTenantId, username, password, selector, null);
    if ((os != null) && (os.getObjects() != null) && (os.getObjects().length != 0)) {
      retObj = os.getObjects()[0];
    }
    return retObj;
  }
  
  @Override
  protected void configureProject(PlatformTarget platform)
  {
  }
}
