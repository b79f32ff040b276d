package com.dalnonex.common.repository.webservice;

import com.caucho.hessian.client.HessianConnectionException;
import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.HessianInput;
import com.dalnonex.common.hessian.HessianConfig;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.codehaus.xfire.XFireRuntimeException;

/**
 * Creates Hessian clients of the repository service.
 */
public final class RepositoryServiceClientFactory {
    private RepositoryServiceClientFactory() {
    }

    /**
     * Returns a client of the service at the given URL. HTTP basic credentials are sent when a
     * user name is given. The client speaks Hessian 2 while HessianConfig's tag caching is on and
     * Hessian 1 otherwise. Faults of the service arrive as RepositoryFault; a server that cannot
     * be reached comes out as XFireRuntimeException.
     */
    public static RepositoryService getRepositoryServiceClient(String url, String httpUser, String httpPassword)
            throws MalformedURLException {
        final boolean hessian2 = HessianConfig.isTagCachingEnabled();
        HessianProxyFactory factory = new HessianProxyFactory() {
            // This factory reads every reply with Hessian2Input, which fails on the typed maps of
            // a Hessian 1 reply; those are read with HessianInput.
            @Override
            public AbstractHessianInput getHessianInput(InputStream is) {
                if (hessian2)
                    return super.getHessianInput(is);
                AbstractHessianInput in = new HessianInput(is);
                in.setSerializerFactory(getSerializerFactory());
                return in;
            }
        };
        if (httpUser != null) {
            factory.setUser(httpUser);
            factory.setPassword(httpPassword != null ? httpPassword : "");
        }
        factory.setHessian2Request(hessian2);
        factory.setHessian2Reply(hessian2);

        final RepositoryService hessianClient = (RepositoryService) factory.create(RepositoryService.class, url,
                RepositoryService.class.getClassLoader());
        final String serviceUrl = url;

        InvocationHandler handler = new InvocationHandler() {
            public java.lang.Object invoke(java.lang.Object proxy, Method method, java.lang.Object[] args)
                    throws Throwable {
                try {
                    return method.invoke(hessianClient, args);
                }
                catch (InvocationTargetException e) {
                    Throwable failure = e.getTargetException();
                    for (Throwable t = failure; t != null; t = t.getCause()) {
                        if (t instanceof HessianConnectionException || t instanceof ConnectException
                                || t instanceof UnknownHostException || t instanceof SocketTimeoutException)
                            throw new XFireRuntimeException("Cannot connect to " + serviceUrl + ": " + t, failure);
                    }
                    throw failure;
                }
            }
        };
        return (RepositoryService) Proxy.newProxyInstance(RepositoryService.class.getClassLoader(),
                new Class<?>[] { RepositoryService.class }, handler);
    }
}
