/*
 * Drives the plug-in end to end through StandInServer and checks what it prints and what it saves
 * in config.yml. Each test gets its own temporary plugins folder and a server that run builds
 * lazily. A config written before the first run call is what the plug-in reads on enable, so a
 * later change needs a sproxy reload line. Online players, bans and settings carry over between
 * run calls within one test. Proxy tests point check-url at a CheckService that is stopped after
 * each test.
 */
package it.velreza.sproxy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.CheckService;
import standin.StandInServer;

/** Runs the plug-in in the stand-in server, loaded through its plugin.yml, and types console lines. */
class MainTest {
    @TempDir
    File dir;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * Null until the first run call, then shared by the rest of the test.
     */
    private StandInServer server;
    private HttpServer checkService;

    /** Starts the server on the first call; returns what the lines (and the start) print. */
    private String run(String... lines) throws Exception {
        // Emptied first so the returned text holds only this call's output.
        bytes.reset();
        if (server == null) {
            server = new StandInServer(new File(dir, "plugins"), new PrintStream(bytes, true, UTF_8));
            // Needs the compiled plug-in and its plugin.yml under target/classes; loading also
            // enables it, which is when config.yml is first read.
            server.load(List.of(new File("target/classes")));
        }
        for (String line : lines) {
            server.line(line);
        }
        return bytes.toString(UTF_8);
    }

    private Path config() {
        return dir.toPath().resolve("plugins/StopProxy/config.yml");
    }

    private void writeConfig(String yaml) throws Exception {
        // Before the first run the plug-in's folder does not exist yet.
        Files.createDirectories(config().getParent());
        Files.writeString(config(), yaml);
    }

    /** Points check-url at a stand-in check service on a free loopback port that lists 203.0.113.66. */
    private void startCheckService() throws Exception {
        // Port 0 lets the system pick a free port, read back from the server's address.
        checkService = CheckService.start(0, List.of("203.0.113.66"));
        // Replaces any config with check-url alone, so every other setting keeps its default;
        // callers do this before the first run so the plug-in starts with it.
        writeConfig("check-url: http://127.0.0.1:" + checkService.getAddress().getPort() + "/algo3.php?ip=\n");
    }

    @AfterEach
    void stopCheckService() {
        if (checkService != null) {
            checkService.stop(0);
        }
    }

    @Test
    void startWritesEveryDefaultAndStopDisablesOnce() throws Exception {
        String out = run("stop");
        assertTrue(out.contains("[StopProxy] Metrics enabled"));
        assertTrue(out.contains("Status: ENABLED"));
        // Splitting gives one piece more than the text occurs, because a newline follows it: one
        // disable gives 2 pieces, a second would give 3.
        assertEquals(2, out.split("Status: DISABLED").length);
        // Read after stop, the file must list each default even though no setting was changed.
        String yaml = Files.readString(config());
        for (String line : List.of("metrics: true", "protection: true", "autoban-mode: false", "maintenance: false",
                "notify-op: false", "welcomemsg: true", "hidejoin: true", "MaintenanceMSG: Maintenance in progress...",
                "YesProxyMSG:", "NoProxyMSG:", "KickMSG:", "NoPermissionsMSG:", "check-url: http://proxycheck.example/algo3.php?ip=")) {
            assertTrue(yaml.contains(line), line);
        }
    }

    @Test
    void metricsOffOnDiskStartsNoMetrics() throws Exception {
        writeConfig("metrics: false\n");
        // With no lines, run only starts the server, so the output is the start-up log.
        assertFalse(run().contains("Metrics"));
    }

    @Test
    void maintenanceRefusesPlayersWithoutBypass() throws Exception {
        String out = run("sproxy maintenance on", "join bob 203.0.113.7", "join alice 198.51.100.4 op");
        // §c is how the stub's ChatColor.RED prints.
        assertTrue(out.contains("bob was refused: §cMaintenance in progress..."));
        assertFalse(out.contains("alice was refused"));
    }

    @Test
    void welcomeLinesGoToTheJoiningPlayerUnlessOff() throws Exception {
        assertTrue(run("join alice 198.51.100.4 op").contains("[to alice] §a  This server is protected by"));
        // The same server is reused, so welcomemsg off applies to carol's join.
        assertFalse(run("sproxy welcomemsg off", "join carol 198.51.100.9 op").contains("protected by"));
    }

    @Test
    void hidejoinHidesJoinAndQuitMessagesUntilOff() throws Exception {
        String hidden = run("join alice 198.51.100.4 op", "quit alice");
        assertFalse(hidden.contains("alice joined the game") || hidden.contains("alice left the game"));
        String shown = run("sproxy hidejoin off", "join alice 198.51.100.4 op", "quit alice");
        assertTrue(shown.contains("alice joined the game") && shown.contains("alice left the game"));
    }

    @Test
    void settingCommandsSaveTheirSettingAndShowUsageOnABadValue() throws Exception {
        // No reload follows, so each command must write its own setting to the file.
        run("sproxy protection off", "sproxy maintenance on", "sproxy notify on", "sproxy autoban on",
                "sproxy welcomemsg off", "sproxy hidejoin off");
        String yaml = Files.readString(config());
        for (String line : List.of("protection: false", "maintenance: true", "notify-op: true", "autoban-mode: true",
                "welcomemsg: false", "hidejoin: false")) {
            assertTrue(yaml.contains(line), line);
        }
        // An unknown value such as maybe must show the usage and leave the saved setting
        // unchanged.
        String out = run("sproxy autoban maybe");
        assertTrue(out.contains("[to CONSOLE] §a/sproxy autoban [ON/OFF]"));
        assertTrue(Files.readString(config()).contains("autoban-mode: true"));
    }

    @Test
    void getconfigShowsEverySetting() throws Exception {
        String out = run("sproxy getconfig");
        for (String line : List.of("Protection: §atrue", "Maintenance: §cfalse", "Autoban-Mode: §cfalse",
                "Notify-op: §cfalse", "WelcomeMSG: §atrue", "Metrics: §atrue", "Hidejoin: §atrue")) {
            assertTrue(out.contains(line), line);
        }
    }

    @Test
    void helpAndBareCommandShowHelpAndBanner() throws Exception {
        assertTrue(run("sproxy help").contains("[to CONSOLE] §a/sproxy reload - Reload plugin"));
        assertTrue(run("sproxy").contains("[to CONSOLE] §6Plugin by ExampleAuthor"));
    }

    @Test
    void reloadReadsTheConfigChangedOnDisk() throws Exception {
        // Starting the server first makes the plug-in write its config, which is then edited on
        // disk before the reload line.
        run();
        writeConfig(Files.readString(config()).replace("maintenance: false", "maintenance: true"));
        assertTrue(run("sproxy reload", "sproxy getconfig").contains("Maintenance: §atrue"));
    }

    @Test
    void nonAdminsAndUnknownSubCommandsAreRefused() throws Exception {
        // Protection off keeps bob's join from querying the default check-url; bob is no operator,
        // so he lacks the permission.
        String out = run("sproxy protection off", "join bob 203.0.113.7", "as bob sproxy help");
        assertTrue(out.contains("[to bob] §cYou are not allowed to use this command!"));
        assertTrue(run("sproxy nothing").contains("[to CONSOLE] §6[StopProxy] §cInvalid command!"));
        assertTrue(run("sproxy nothing here").contains("[to CONSOLE] §6[StopProxy] §cInvalid command!"));
    }

    @Test
    void proxyIsRefusedWithKickMessageAndCleanIpLetIn() throws Exception {
        startCheckService();
        // The service answers si_pr for bob's listed IP and no_pr for carol's.
        String out = run("join bob 203.0.113.66", "join carol 198.51.100.9");
        assertTrue(out.contains("bob was refused: §cProxy or Bad IP detected by StopProxy!"));
        // [Server] is the logger name that the stub's Bukkit.getLogger uses.
        assertTrue(out.contains("[Server] bob (203.0.113.66) tried to join using proxy!"));
        assertTrue(out.contains("[to carol] §a  This server is protected by"));
        assertTrue(out.contains("[Server] carol (198.51.100.9) doesn't use proxy!"));
    }

    @Test
    void operatorsAndProtectionOffSkipTheCheck() throws Exception {
        startCheckService();
        assertTrue(run("join alice 203.0.113.66 op").contains("[to alice] §a  This server is protected by"));
        assertTrue(run("sproxy protection off", "join bob 203.0.113.66").contains("[to bob] §a  This server is protected by"));
    }

    @Test
    void notifyOpTellsOnlineOperatorsOnlyWhenOn() throws Exception {
        startCheckService();
        // Notify is off by default, so alice, online as an operator, hears nothing about bob.
        assertFalse(run("join alice 198.51.100.4 op", "join bob 203.0.113.66").contains("[to alice] §cbob"));
        // alice is still online from the call above.
        String out = run("sproxy notify on", "join bob 203.0.113.66", "join carol 198.51.100.9");
        assertTrue(out.contains("[to alice] §cbob (203.0.113.66) tried to join using proxy!"));
        assertTrue(out.contains("[to alice] §acarol (198.51.100.9) doesn't use proxy!"));
    }

    @Test
    void autobanBansTheProxyIpOnlyWhenOn() throws Exception {
        startCheckService();
        assertTrue(run("join bob 203.0.113.66", "sproxy protection off", "join bob 203.0.113.66").contains("[to bob]"));
        String out = run("quit bob", "sproxy protection on", "sproxy autoban on", "join bob 203.0.113.66",
                "sproxy protection off", "join bob 203.0.113.66");
        assertTrue(out.contains("bob was refused: Your IP address is banned from this server."));
    }

    @Test
    void unreachableOrSilentCheckServiceLetsThePlayerIn() throws Exception {
        int port;
        // Binding then closing a socket yields a loopback port with nothing listening, so the
        // check connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        writeConfig("check-url: http://127.0.0.1:" + port + "/algo3.php?ip=\n");
        assertTrue(run("join bob 203.0.113.66").contains("[to bob] §a  This server is protected by"));
        // This socket stays bound but never answers, so the check request gets no reply; the join
        // must still finish within 20 seconds.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The server is already running, so the new check-url comes in only through the reload
            // line below.
            writeConfig("check-url: http://127.0.0.1:" + silent.getLocalPort() + "/algo3.php?ip=\n");
            String out = assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> run("sproxy reload", "join carol 198.51.100.9"));
            assertTrue(out.contains("[to carol] §a  This server is protected by"));
        }
    }
}
