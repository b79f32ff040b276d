/*
 * Stand-in for the CloudTest repository service (part of the repository stand-in server, see
 * RepositoryStubServer): keeps objects in memory per tenant, gives ids, checks the credentials
 * and answers with the faults the real service uses.
 */
package stubs.repository;

import com.dalnonex.common.repository.webservice.Object;
import com.dalnonex.common.repository.webservice.ObjectSet;
import com.dalnonex.common.repository.webservice.RepositoryFault;
import com.dalnonex.common.repository.webservice.RepositoryService;
import com.dalnonex.common.repository.webservice.Selector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** The repository service. A null tenant means the tenant "Default"; an unknown one is created. */
public class RepositoryStub implements RepositoryService {
    public static final String DEFAULT_TENANT = "Default";

    private static final Set<String> TYPES = new HashSet<String>(Arrays.asList("mobileapp", "image"));

    private final String userName;
    private final String password;
    private final long maxImageSize;
    private final Map<String, List<Object>> tenants = new HashMap<String, List<Object>>();
    private long nextId = 1;

    public RepositoryStub(String userName, String password, long maxImageSize) {
        this.userName = userName;
        this.password = password;
        this.maxImageSize = maxImageSize;
    }

    public synchronized String createObjectWithAuthentication(String tenant, String userName, String password,
            Object object, boolean overwrite) throws RepositoryFault {
        checkCredentials(userName, password);
        String type = object == null ? null : object.getType();
        if (type == null || !TYPES.contains(type))
            throw new RepositoryFault("Repository.Service.InvalidObjectType", "Invalid object type \"" + type + "\".");
        byte[] data = object.getBinaryData();
        if (type.equals("image") && data != null && data.length > maxImageSize)
            throw new RepositoryFault("PersistenceException.ImageTooLarge", "The image is " + data.length
                    + " bytes; the largest allowed is " + maxImageSize + " bytes.");

        String tenantId = tenant == null ? DEFAULT_TENANT : tenant;
        List<Object> objects = tenants.get(tenantId);
        if (objects == null) {
            objects = new ArrayList<Object>();
            tenants.put(tenantId, objects);
        }
        for (int i = 0; i < objects.size(); i++) {
            Object existing = objects.get(i);
            if (type.equals(existing.getType()) && Objects.equals(object.getPath(), existing.getPath())
                    && Objects.equals(object.getName(), existing.getName())) {
                if (!overwrite)
                    throw new RepositoryFault("PersistenceException.ConstraintViolation", "An object of type \""
                            + type + "\" named \"" + object.getName() + "\" already exists in \"" + object.getPath() + "\".");
                object.setId(existing.getId());
                objects.set(i, object);
                return tenantId;
            }
        }
        object.setId(nextId++);
        objects.add(object);
        return tenantId;
    }

    public synchronized ObjectSet getListWithAuthentication(String tenant, String userName, String password,
            Selector selector, Integer maxResults) throws RepositoryFault {
        checkCredentials(userName, password);
        List<Object> objects = tenants.get(tenant == null ? DEFAULT_TENANT : tenant);
        List<Object> found = new ArrayList<Object>();
        if (objects != null) {
            for (Object o : objects) {
                if (maxResults != null && found.size() >= maxResults)
                    break;
                if (selector == null || (matches(selector.getObjectType(), o.getType())
                        && matches(selector.getObjectName(), o.getName()) && matches(selector.getPath(), o.getPath())))
                    found.add(o);
            }
        }
        return new ObjectSet(found.toArray(new Object[0]));
    }

    private void checkCredentials(String userName, String password) throws RepositoryFault {
        if (!this.userName.equals(userName) || !this.password.equals(password))
            throw new RepositoryFault("Repository.Service.InvalidCredentials", "Invalid user name or password.");
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.equals(value);
    }
}
