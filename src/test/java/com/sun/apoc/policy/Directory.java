/*
 * Starts an in-memory LDAP server with base "o=Acme", loads test.ldif from the classpath into it,
 * and listens on a free loopback port. It then writes a bootstrap file that points at that port,
 * opens an LdapDataStore from it, and builds LdapOrganization and ConfigDataManager over the
 * store. The manager is then handed back to the store. Callers must call close when done; codeOf
 * turns a thrown RegistryException into its error code so tests can assert on it.
 */
package com.sun.apoc.policy;

import com.sun.apoc.policy.cfgtree.ConfigDataManager;
import com.sun.apoc.policy.common.RegistryException;
import com.sun.apoc.policy.datastore.DataStore;
import com.sun.apoc.policy.datastore.ldap.LdapDataStore;
import com.sun.apoc.policy.organization.LdapOrganization;
import com.sun.apoc.policy.pmgr.ClientContext;
import com.sun.apoc.policy.util.BootstrapData;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;

/** Test helper: the test directory on a free loopback port, and the parts joined as a caller joins them. */
public class Directory {
    public static final String ADMIN = "cn=Directory Manager";
    public static final String PASSWORD = "secret";

    public InMemoryDirectoryServer server;
    /**
     * Admin bind credentials, passed to every store call that the tests make.
     */
    public ClientContext ctx = new ClientContext(ADMIN, PASSWORD);
    public LdapDataStore ds;
    public LdapOrganization org;
    public ConfigDataManager cdm;

    public Directory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Acme");
        config.addAdditionalBindCredentials(ADMIN, PASSWORD);
        // Port 0 asks for any free port; bootstrap reads the real one back with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
            "test", InetAddress.getLoopbackAddress(), 0, null));
        // A null schema turns off schema checking, so entries are accepted whatever object classes
        // and attributes they use.
        config.setSchema(null);
        server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, new File(getClass().getResource("/test.ldif").toURI()));
        // Must come before bootstrap, because the port is only known once the server is listening.
        server.startListening();
        ds = (LdapDataStore)DataStore.getDataStore(bootstrap("LDAP", "o=Acme"), ctx);
        org = new LdapOrganization(ds);
        cdm = new ConfigDataManager(ds, org);
        // ConfigDataManager needs both ds and org, so it can only be set on the store after both
        // exist.
        ds.setConfigDataManager(cdm);
    }

    public BootstrapData bootstrap(String type, String baseDN) throws Exception {
        File file = File.createTempFile("bootstrap", ".properties");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        // For type "LDAP", base "o=Acme" and listen port 40123, the file holds four lines:
        // DataStoreType=LDAP, Host=localhost, Port=40123 and BaseDN=o=Acme.
        out.write("DataStoreType=" + type + "\nHost=localhost\nPort=" + server.getListenPort()
                  + "\nBaseDN=" + baseDN + "\n");
        out.close();
        return new BootstrapData(file.getPath());
    }

    public void close() {
        // true also closes open client connections; after this, opening a store fails with
        // ERROR_OPEN_CONNECTION.
        server.shutDown(true);
    }

    /** The error code of the exception that the action throws, or null if it throws none. */
    public static String codeOf(Action action) throws Exception {
        // Only RegistryException is caught; any other exception propagates and fails the calling
        // test.
        try {
            action.run();
            return null;
        }
        catch (RegistryException e) {
            return e.getLocalizedErrorMessageCode();
        }
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so lambdas can call store methods
     * directly.
     */
    public interface Action {
        void run() throws Exception;
    }
}
