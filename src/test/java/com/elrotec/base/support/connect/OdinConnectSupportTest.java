package com.elrotec.base.support.connect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrotec.base.common.exception.OdinServiceException;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.validation.ConstraintViolationException;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class OdinConnectSupportTest {
    @Autowired
    OdinConnectSupport connectSupport;

    /**
     * Binding port 0 makes the OS pick a free port, and closing the socket releases it, either for
     * a server to bind or to stay without a listener.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The username is always odin, so only the password decides whether login succeeds.
     */
    static ConnectParam param(ConnectClient client, String url, String password) {
        return new ConnectParam().setClient(client).setUrl(url).setUsername("odin").setPassword(password);
    }

    /**
     * Waits up to two seconds for the server side to see a closed connection.
     */
    static boolean eventually(BooleanSupplier done) throws InterruptedException {
        // 20 polls spaced 100 ms apart make two seconds; the condition is read once more at the
        // end, so a close that lands during the last sleep still counts.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }

    @Test
    void jdbc() throws Exception {
        String url = "jdbc:mysql://127.0.0.1:3306/odin";
        assertTrue(connectSupport.testConnect(param(ConnectClient.mysql, url, "odin")));
        // Testing against information_schema makes that session easy to pick out in PROCESSLIST by
        // its DB column.
        assertTrue(connectSupport.testConnect(param(ConnectClient.mysql, "jdbc:mysql://127.0.0.1:3306/information_schema", "odin")));
        // The checking connection uses the odin database, so it never counts itself in the
        // information_schema filter.
        try (Connection c = DriverManager.getConnection(url, "odin", "odin")) {
            assertTrue(eventually(() -> {
                try (ResultSet rs = c.createStatement().executeQuery(
                        "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB = 'information_schema'")) {
                    return rs.next() && rs.getInt(1) == 0;
                } catch (SQLException e) {
                    // BooleanSupplier cannot throw the checked SQLException, so it is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }), "the tested connection is closed");
        }
        // For JDBC a wrong password throws rather than returning false, and the message carries
        // the server's "Access denied" text.
        OdinServiceException denied = assertThrows(OdinServiceException.class,
                () -> connectSupport.testConnect(param(ConnectClient.mysql, url, "wrong")));
        assertTrue(denied.getMessage().contains("Access denied"), denied.getMessage());
        // The exception message has to name the Oracle driver class when the oracle client is
        // used.
        OdinServiceException noDriver = assertThrows(OdinServiceException.class,
                () -> connectSupport.testConnect(param(ConnectClient.oracle, "jdbc:oracle:thin:@127.0.0.1:1521/x", "odin")));
        assertTrue(noDriver.getMessage().contains("oracle.jdbc.OracleDriver"));
    }

    @Test
    void ftp() throws Exception {
        int port = freePort();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        serverFactory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // A clear-text encryptor stores "odin" as written, so the server compares it directly with
        // what the client sends.
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        serverFactory.setUserManager(users.createUserManager());
        BaseUser user = new BaseUser();
        user.setName("odin");
        user.setPassword("odin");
        // The home is a new, empty temp directory, so the /dir in the tested URL does not exist,
        // and the test still expects true.
        user.setHomeDirectory(Files.createTempDirectory("ftp").toString());
        serverFactory.getUserManager().save(user);
        FtpServer server = serverFactory.createServer();
        server.start();
        try {
            assertTrue(connectSupport.testConnect(param(ConnectClient.ftp, "ftp://127.0.0.1:" + port + "/dir", "odin")));
            // Unlike JDBC, a rejected FTP login returns false instead of throwing.
            assertFalse(connectSupport.testConnect(param(ConnectClient.ftp, "ftp://127.0.0.1:" + port, "wrong")));
            // The cast to DefaultFtpServer reaches the server statistics, and a current connection
            // count of 0 shows both tested connections were closed.
            FtpStatistics statistics = ((DefaultFtpServer) server).getServerContext().getFtpStatistics();
            assertTrue(eventually(() -> statistics.getCurrentConnectionNumber() == 0));
        } finally {
            server.stop();
        }
    }

    @Test
    void sftp() throws Exception {
        Path home = Files.createTempDirectory("sftp");
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the server choose a port, and server.getPort() gives the real one once
        // started.
        server.setPort(0);
        // The host key is generated on first start and kept in the temp home.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(home.resolve("host.ser")));
        // Only the pair odin/odin is accepted.
        server.setPasswordAuthenticator((user, password, session) -> "odin".equals(user) && "odin".equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(home));
        server.start();
        try {
            assertTrue(connectSupport.testConnect(param(ConnectClient.sftp, "sftp://127.0.0.1:" + server.getPort(), "odin")));
            // No active sessions means the SFTP session opened by testConnect has been closed.
            assertTrue(eventually(() -> server.getActiveSessions().isEmpty()));
        } finally {
            server.stop();
        }
        // The freed port has no listener, so the SFTP connect is refused.
        int closed = freePort();
        OdinServiceException refused = assertThrows(OdinServiceException.class,
                () -> connectSupport.testConnect(param(ConnectClient.sftp, "sftp://127.0.0.1:" + closed, "odin")));
        // The message gives the refused port inside square brackets after the fixed text.
        assertTrue(refused.getMessage().contains("错误的端口: [" + closed + "]"), refused.getMessage());
    }

    @Test
    void missingClientOrUrlIsRefused() {
        // A null client breaks ConnectParam's @NotNull and a blank " " url breaks @NotBlank; both
        // raise ConstraintViolationException from testConnect.
        assertThrows(ConstraintViolationException.class,
                () -> connectSupport.testConnect(param(null, "ftp://127.0.0.1", "odin")));
        assertThrows(ConstraintViolationException.class,
                () -> connectSupport.testConnect(param(ConnectClient.ftp, " ", "odin")));
    }
}
