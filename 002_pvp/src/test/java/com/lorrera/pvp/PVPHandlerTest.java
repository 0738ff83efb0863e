/*
 * Tests the PVPHandler plug-in inside the Server from the stubs folder: commands and their
 * replies, saved statuses, and which melee hits, projectile hits and poison splashes get
 * cancelled. It also covers the /pvp cooldown, quitting, canAttack and debug logging. Each test
 * starts a new Server over a JUnit temporary folder and sends it console lines. on() turns players
 * on through setStatus, so no command, reply or cooldown is involved.
 */
package com.lorrera.pvp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogRecord;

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

	@BeforeEach
	void start() throws Exception {
		server = new Server(getClass().getClassLoader(), dir);
		plugin = (PVPHandler) server.plugin;
	}

	File file(String name) {
		return new File(dir, "plugins/PVPHandler/" + name);
	}

	String last(List<String> messages) {
		return messages.get(messages.size() - 1);
	}

	String told(String player) {
		return last(server.player(player).messages);
	}

	void on(String... players) {
		for (String player : players) {
			plugin.setStatus(server.player(player), true);
		}
	}

	@Test
	void enableWritesConfigAndLoadsStatuses() throws Exception {
		assertTrue(file("config.yml").exists());
		assertFalse(plugin.getStatus(server.player("alice")));
		server.handle("alice /pvp false");
		Files.writeString(file("config.yml").toPath(), "pvp: true\n");
		start();
		assertFalse(plugin.getStatus(server.player("alice")));
		assertTrue(plugin.getStatus(server.player("bob")));
		Files.writeString(file("status.yml").toPath(), server.player("alice").getUniqueId() + ": maybe\n");
		start();
		assertTrue(plugin.getStatus(server.player("alice")));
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
		// Turned on through setStatus rather than a second /pvp from alice, which the cooldown
		// would refuse.
		on("bob");
		server.handle("bob /pvp");
		assertEquals(plugin.getString("pvp.toggle.off"), told("bob"));
		assertFalse(plugin.getStatus(server.player("bob")));
	}

	@Test
	void pvpSetsModeInAnyCaseAndRefusesOtherWords() {
		server.handle("alice /pvp TRUE");
		assertTrue(plugin.getStatus(server.player("alice")));
		on("bob");
		server.handle("bob /pvp False");
		assertEquals(plugin.getString("pvp.toggle.off"), told("bob"));
		assertFalse(plugin.getStatus(server.player("bob")));
		server.handle("carl /pvp maybe");
		assertTrue(told("carl").contains("maybe"));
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
		server.handle("alice /pvpreload");
		assertTrue(told("alice").contains("pvphandler.reload"));
		// The prefix value replaces @prefix in the message; the message is quoted because YAML
		// reserves @ as a first character.
		Files.writeString(file("config.yml").toPath(), "messages:\n  prefix: $5\n  pvp:\n    status:\n      'off': '@prefix Off now'\n");
		server.handle("/pvpreload");
		server.handle("alice /pvpstatus");
		assertEquals("$5 Off now", told("alice"));
	}

	@Test
	void hitIsCancelledWhenEitherHasPvpOffAndOnlyAttackerIsTold() {
		assertTrue(server.handle("hit alice bob").isCancelled());
		assertEquals(plugin.getString("pvp.err.self").replace("@victim", "bob"), told("alice"));
		on("alice");
		assertTrue(server.handle("hit alice bob").isCancelled());
		assertTrue(told("alice").contains("bob has PvP off"));
		assertTrue(server.player("bob").messages.isEmpty());
		on("bob");
		assertFalse(server.handle("hit alice bob").isCancelled());
		EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(server.player("alice"), server.player("bob"));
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

	@Test
	void projectileCountsAsItsShooter() {
		on("alice");
		// The projectile's shooter is treated as the attacker, so alice is blocked and told just
		// as for a hit.
		assertTrue(server.handle("shoot alice bob").isCancelled());
		assertTrue(told("alice").contains("bob has PvP off"));
		// A shooter that is no player is expected to get through, though bob has PvP off.
		assertFalse(server.handle("shoot - bob").isCancelled());
		// Bob hurting bob passes by projectile or by hand, though his PvP is off.
		assertFalse(server.handle("shoot bob bob").isCancelled());
		assertFalse(server.handle("hit bob bob").isCancelled());
	}

	@Test
	void poisonSplashIsCancelledWhenAnyoneReachedHasPvpOff() {
		// alice and bob on, carl left at the default off.
		on("alice", "bob");
		assertFalse(server.handle("splash alice poison alice bob").isCancelled());
		// One reached player with PvP off cancels the whole splash, not just the effect on that
		// player.
		assertTrue(server.handle("splash alice poison bob carl").isCancelled());
		assertTrue(told("alice").contains("carl has PvP off"));
		// Speed is not treated as harmful, so it reaches carl.
		assertFalse(server.handle("splash alice speed carl").isCancelled());
		// A thrower reached by his own potion does not count.
		assertFalse(server.handle("splash carl poison carl").isCancelled());
		// The thrower's own PvP off blocks him, as for a hit, and he gets the err.self message.
		assertTrue(server.handle("splash carl poison alice").isCancelled());
		assertEquals(plugin.getString("pvp.err.self").replace("@victim", "alice"), told("carl"));
	}

	@Test
	void pvpCooldownIsStartedOnlyByAcceptedCommands() {
		// A refused word must not start the cooldown, or the next /pvp would be refused too.
		server.handle("alice /pvp maybe");
		server.handle("alice /pvp");
		assertEquals(plugin.getString("pvp.toggle.on"), told("alice"));
		server.handle("alice /pvp false");
		// Allowing 4 or 5 lets the check pass however the remaining time rounds; the failure
		// message is the reply itself.
		assertTrue(told("alice").matches(".*Wait [45] more seconds.*"), told("alice"));
		assertTrue(plugin.getStatus(server.player("alice")));
	}

	@Test
	void quitClearsCooldown() {
		// Quitting removes alice from the Server, so the next line makes a new Player with the
		// same UUID; her saved on is toggled to off at once, showing the cooldown was dropped.
		server.handle("alice /pvp");
		server.handle("quit alice");
		server.handle("alice /pvp");
		assertEquals(plugin.getString("pvp.toggle.off"), told("alice"));
	}

	@Test
	void canAttackFollowsHitRule() {
		Player alice = server.player("alice");
		Player bob = server.player("bob");
		// Hitting oneself is allowed even with PvP off.
		assertTrue(plugin.canAttack(alice, alice));
		on("alice");
		assertFalse(plugin.canAttack(alice, bob));
		on("bob");
		assertTrue(plugin.canAttack(alice, bob));
	}

	@Test
	void debugLogsMissingMessages() throws Exception {
		List<LogRecord> logged = new ArrayList<>();
		// ArrayList.add returns true, so the filter returns false: each record is caught in the
		// list and none is printed.
		plugin.getLogger().setFilter(record -> !logged.add(record));
		assertNull(plugin.getString("pvp.missing"));
		assertTrue(logged.isEmpty());
		Files.writeString(file("config.yml").toPath(), "debug: true\nmessages: {}\n");
		server.handle("/pvpreload");
		plugin.getString("pvp.missing");
		// Two records are expected from the reload and the lookup together.
		assertEquals(2, logged.size());
	}
}
