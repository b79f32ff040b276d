package com.dalnonex.common.repository.webservice;

/**
 * The CloudTest repository web service, reached over Hessian. Every call carries the tenant and
 * the user's credentials; a null tenant means the user's default tenant.
 */
public interface RepositoryService {
    /**
     * Creates an object, or replaces the one with the same type, path and name when overwrite is
     * true.
     *
     * @return the id of the tenant the object was created in
     */
    String createObjectWithAuthentication(String tenant, String userName, String password,
            Object object, boolean overwrite) throws RepositoryFault;

    /**
     * Lists the objects that match the selector.
     *
     * @param maxResults the largest number of objects to return, or null for all
     */
    ObjectSet getListWithAuthentication(String tenant, String userName, String password,
            Selector selector, Integer maxResults) throws RepositoryFault;
}
