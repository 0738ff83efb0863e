/*
 * Runs the PVPHandler plug-in inside the Server from the stubs folder. Each test gets a new server
 * over a JUnit temporary folder and sends it lines such as "alice /pvp" or "hit alice bob". It
 * then checks the replies, the cancelled flag of fired events, the files in the data folder and
 * the public status calls. Calling start() again replaces server and plugin over the same folder,
 * which acts as a restart that keeps config.yml and status.yml.
 */
package com.lorrera.pvp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives PVPHandler through the stand-in server, as its console lines do. */
class PVPHandlerTest {
    @TempDir
    File dir;
    Server server;
    PVPHandler plugin;

    /**
     * Also called mid-test; players met after it are new objects but keep their UUIDs, which the
     * stub Player derives from the name alone.
     */
    @BeforeEach
    void start() throws Exception {
        server = new Server(getClass().getClassLoader(), dir);
        plugin = (PVPHandler) server.plugin;
    }

    /**
     * Follows the data folder the Server builds, folder/plugins/ plus the name in plugin.yml.
     */
    File file(String name) {
        return new File(dir, "plugins/PVPHandler/" + name);
    }

    /**
     * An empty list throws IndexOutOfBoundsException, so a reply that never came fails the test.
     */
    String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    String told(String player) {
        return last(server.player(player).messages);
    }

    @Test
    void enableWritesConfigAndLoadsStatuses() throws Exception {
        assertTrue(file("config.yml").exists());
        assertFalse(plugin.getStatus(server.player("alice")));
        server.handle("alice /pvp false");
        Files.writeString(file("config.yml").toPath(), "pvp: true\n");
        // With pvp: true as the new default, alice keeps the false she saved, while bob, never
        // saved, takes the default.
        start();
        assertFalse(plugin.getStatus(server.player("alice")));
        assertTrue(plugin.getStatus(server.player("bob")));
        // A value that is not a boolean is expected to give way to the default, still true from
        // the config written above.
        Files.writeString(file("status.yml").toPath(), server.player("alice").getUniqueId() + ": maybe\n");
        start();
        assertTrue(plugin.getStatus(server.player("alice")));
        // Unparsable YAML is expected to be kept as written in status.yml.broken, with alice back
        // to the default.
        Files.writeString(file("status.yml").toPath(), "[not: valid");
        start();
        assertEquals("[not: valid", Files.readString(file("status.yml.broken").toPath()));
        assertTrue(plugin.getStatus(server.player("alice")));
    }

    @Test
    void pvpTogglesAndSaves() throws Exception {
        server.handle("alice /pvp");
        assertEquals(plugin.getString("pvp.toggle.on"), told("alice"));
        assertTrue(Files.readString(file("status.yml").toPath()).contains(server.player("alice").getUniqueId() + ": true"));
        server.handle("alice /pvp");
        assertEquals(plugin.getString("pvp.toggle.off"), told("alice"));
        assertFalse(plugin.getStatus(server.player("alice")));
    }

    @Test
    void pvpSetsModeInAnyCaseAndRefusesOtherWords() {
        server.handle("alice /pvp TRUE");
        assertTrue(plugin.getStatus(server.player("alice")));
        server.handle("alice /pvp maybe");
        assertTrue(told("alice").contains("maybe"));
        assertTrue(plugin.getStatus(server.player("alice")));
        server.handle("alice /pvp False");
        assertEquals(plugin.getString("pvp.toggle.off"), told("alice"));
        assertFalse(plugin.getStatus(server.player("alice")));
        // The console is no Player; the expected text has the form of a usage line, which
        // Server.command sends when onCommand returns false.
        server.handle("/pvp");
        assertEquals("/pvp [true|false]", last(server.consoleMessages));
    }

    @Test
    void pvpstatusAnswersStatus() {
        server.handle("alice /pvpstatus");
        assertEquals(plugin.getString("pvp.status.off"), told("alice"));
        server.handle("alice /pvp true");
        server.handle("alice /pvpstatus");
        assertEquals(plugin.getString("pvp.status.on"), told("alice"));
        server.handle("/pvpstatus");
        assertEquals("/pvpstatus", last(server.consoleMessages));
    }

    @Test
    void pvpreloadNeedsPermission() throws Exception {
        // The stub Player has no permissions, so alice is refused and told the node; the console
        // has every permission.
        server.handle("alice /pvpreload");
        assertTrue(told("alice").contains("pvphandler.reload"));
        // 'off' is quoted because YAML 1.1, which snakeyaml follows, reads a plain off as the
        // boolean false.
        Files.writeString(file("config.yml").toPath(), "messages:\n  pvp:\n    status:\n      'off': Off now\n");
        server.handle("/pvpreload");
        server.handle("alice /pvpstatus");
        assertEquals("Off now", told("alice"));
    }

    @Test
    void hitIsCancelledWhenEitherHasPvpOffAndOnlyAttackerIsTold() {
        assertTrue(server.handle("hit alice bob").isCancelled());
        assertEquals(plugin.getString("pvp.err.self").replace("@victim", "bob"), told("alice"));
        server.handle("alice /pvp true");
        assertTrue(server.handle("hit alice bob").isCancelled());
        assertTrue(told("alice").contains("bob has PvP off"));
        assertTrue(server.player("bob").messages.isEmpty());
        server.handle("bob /pvp true");
        assertFalse(server.handle("hit alice bob").isCancelled());
        assertFalse(server.handle("shoot alice bob").isCancelled());
        EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(server.player("alice"), server.player("bob"));
        // Cancelled before any handler runs: with both players on, the handler is expected to
        // leave the flag set.
        hit.setCancelled(true);
        assertTrue(server.getPluginManager().callEvent(hit).isCancelled());
    }

    @Test
    void messagesTakeColoursAndPrefix() {
        server.handle("alice /pvp");
        assertEquals("§8[§cPvP§8]§r §aYour PvP is now on.", told("alice"));
    }

    @Test
    void publicStatusCalls() {
        Player alice = server.player("alice");
        plugin.setStatus(alice, true);
        assertTrue(plugin.getStatus(alice));
        assertFalse(plugin.toggleStatus(alice));
        assertFalse(plugin.getStatus(alice));
    }
}
