/*
 * Drives the plugin end to end: start builds a Server on the temporary folder, console types lines
 * such as join, throw and a player's /sti, and each test checks the text that the server and the
 * plugin printed. Every Server built in one test writes into the same buffer out, and read marks
 * how much of it console has already returned, so each call yields only new text. Edits to
 * config.yml take effect at the next start or /sti reload. On a test's first start no file exists
 * yet, so editConfig writes an edited copy of the bundled defaults, which the plugin then loads
 * instead of creating its own.
 */
package hu.zenlelix.StopThrowingItems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the stand-in server on a temporary folder, as `mvn exec:java` does, and types console lines. */
class MainTest {

	/**
	 * JUnit gives each test a fresh empty folder, so every test begins with no config.yml on disk.
	 */
	@TempDir
	File dir;

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Server server;
	/**
	 * Count of decoded chars already returned by console; it is never reset, because out keeps
	 * growing across restarts within a test.
	 */
	private int read;

	/** Starts the server, after editing config.yml when edits are given. */
	private String start(String... edits) throws Exception {
		// Edits come in pairs; an odd count fails at edits[i + 1].
		if (edits.length > 0)
			editConfig(edits);
		// Autoflush means each println reaches the buffer before console reads it, and UTF-8
		// matches the decoding in console, which the § colour sign needs.
		server = new Server(dir, new PrintStream(out, true, "UTF-8"));
		return console();
	}

	/** Applies the edits (pairs of text and replacement) to config.yml on disk, or to the bundled one before the first start. */
	private void editConfig(String... edits) throws Exception {
		File file = new File(dir, "plugins/StopThrowingItems/config.yml");
		// Falls back to the bundled config.yml on the class path, so edits made before the first
		// start apply to the defaults.
		String config = new String(Files.readAllBytes(file.exists() ? file.toPath()
				: Paths.get(Main.class.getResource("/config.yml").toURI())), StandardCharsets.UTF_8);
		// String.replace changes every occurrence and does nothing when the text is absent, so a
		// mistyped edit shows up only as a failing assertion.
		for (int i = 0; i < edits.length; i += 2)
			config = config.replace(edits[i], edits[i + 1]);
		// Before the first start the plugin folder does not exist yet.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
	}

	/** Types the lines and returns what the server printed since the last call. */
	private String console(String... lines) throws Exception {
		for (String line : lines)
			server.handle(line);
		String all = new String(out.toByteArray(), StandardCharsets.UTF_8);
		// Decoding the whole buffer each time keeps a multi-byte § from being split between two
		// calls.
		String printed = all.substring(read);
		read = all.length();
		return printed;
	}

	@Test
	void startCreatesTheConfigThenLoadsItFromDisk() throws Exception {
		assertTrue(start().contains("[INFO] [StopThrowingItems] The 'config.yml' file successfully created!"));
		assertTrue(new File(dir, "plugins/StopThrowingItems/config.yml").exists());
		console("stop");

		// The renamed word appears in the /sti help below, which shows the plugin read the
		// existing file instead of writing a new one.
		editConfig("commands:", "orders:");
		String restart = start();
		assertFalse(restart.contains("created") || restart.contains("outdated"), restart);
		assertTrue(console("join ann world survival stopthrowingitems.help", "ann /sti").contains("§7orders:"));
		console("stop");

		// A config-version below the bundled 3 makes the plugin warn at start.
		editConfig("config-version: 3", "config-version: 2");
		assertTrue(start().contains("[WARNING] [StopThrowingItems] Found outdated configuration (config.yml)! "
				+ "(Your version: 2 | Newest version: 3)"));
	}

	@Test
	void unsupportedVersionDisablesThePlugin() throws Exception {
		// Server reads this property when it is built, so it is set only around start and cleared
		// in finally; later tests then get the default.
		System.setProperty("server.version", "1.16.5");
		try {
			assertTrue(start().contains("§c Your server version is not supported by StopThrowingItems plugin!"));
		} finally {
			System.clearProperty("server.version");
		}
		// With the plugin disabled, /sti is unknown and two snowballs in a row both launch.
		assertEquals(String.format("Unknown command: /sti%nann's snowball launched%nann's snowball launched%n"),
				console("join ann world survival stopthrowingitems.help", "ann /sti", "throw ann snowball",
						"throw ann snowball"));
	}

	@Test
	void stopRunsOnDisable() throws Exception {
		start();
		// Private static field read by reflection: it is set after enable and is expected to be
		// null once the plugin is disabled.
		Field cooldowns = Main.class.getDeclaredField("cTimeSnow");
		cooldowns.setAccessible(true);
		assertNotNull(cooldowns.get(null));
		// handle returns false once the server has stopped.
		assertFalse(server.handle("stop"));
		assertNull(cooldowns.get(null));
	}

	@Test
	void helpShowsTheChatMessagesOrTheNoPermissionMessage() throws Exception {
		start();
		console("join ann world survival stopthrowingitems.help", "join bob world survival");
		assertEquals(String.format("ann: §6StopThrowingItems §7commands:%nann: §e/sti §7- shows this help%n"
				+ "ann: §e/sti reload §7- reloads config.yml%n"), console("ann /sti"));
		assertTrue(console("ann /StopThrowingItems").contains("§e/StopThrowingItems reload"));
		assertEquals(String.format("bob: §cYou need the stopthrowingitems.help permission.%n"), console("bob /sti"));

		// The restart writes an empty no-permission message, after which bob gets no reply at all.
		start("no-permission: '&cYou need the %perm% permission.'", "no-permission: ''");
		assertEquals("", console("join bob world survival", "bob /sti", "bob /sti reload"));
	}

	@Test
	void reloadReadsTheConfigAgain() throws Exception {
		start();
		console("join ann world survival stopthrowingitems.reload", "join bob world survival");
		// Edited on disk after start, so only the reload can pick it up.
		editConfig("The configuration was reloaded.", "Reloaded.");
		assertEquals(String.format("ann: §aReloaded.%n"), console("ann /sti reload"));
		// rl is treated as reload and is checked against the same permission.
		assertEquals(String.format("bob: §cYou need the stopthrowingitems.reload permission.%n"), console("bob /sti rl"));
	}

	@Test
	void eachTypeHasItsOwnCooldown() throws Exception {
		start();
		console("join ann world survival");
		String[][] types = { { "lingering-potion", "a lingering potion" }, { "splash-potion", "a splash potion" },
				{ "snowball", "a snowball" }, { "egg", "an egg" }, { "exp-bottle", "a bottle o' enchanting" } };
		for (String[] type : types) {
			assertEquals(String.format("ann's %s launched%n", type[0]), console("throw ann " + type[0]));
			String again = console("throw ann " + type[0]);
			// The default interval is 3, and the pattern accepts either 3 or 4 seconds of wait; \R
			// matches whatever line end println wrote.
			assertTrue(again.matches("(?s)ann: §cYou can throw " + type[1] + " again in [34] seconds\\.\\R"
					+ "ann's " + type[0] + " was cancelled\\R"), again);
		}
	}

	@Test
	void throwAfterTheIntervalGoesThrough() throws Exception {
		start("interval: 3", "interval: 1");
		console("join ann world survival", "throw ann snowball");
		// A short pause after the first throw; the reply is expected to read 1 second for a
		// 1-second interval.
		Thread.sleep(10);
		assertTrue(console("throw ann snowball").contains("again in 1 second."));
		// After a full second the cooldown has run out.
		Thread.sleep(1000);
		assertEquals(String.format("ann's snowball launched%n"), console("throw ann snowball"));
	}

	@Test
	void bypassPermissionWhitelistsAndDisabledTypesAreNotLimited() throws Exception {
		// ann throws in the whitelisted world, bob is in creative, cid holds the egg bypass
		// permission, and dan's snowball type is disabled. Each throw is tried twice, because only
		// the second one could be cancelled.
		start("whitelisted-worlds: []", "whitelisted-worlds: [lobby]", "snowball:\n  enable: true",
				"snowball:\n  enable: false", "bypass-permission: stopthrowingitems.bypass.splash-potion",
				"bypass-permission: ''");
		console("join ann lobby survival", "join bob world creative", "join cid world survival stopthrowingitems.bypass.egg",
				"join dan world survival");
		String[] throwsAllowed = { "ann egg", "bob egg", "cid egg", "dan snowball", "dan splash-potion" };
		for (String thrower : throwsAllowed)
			assertFalse(console("throw " + thrower, "throw " + thrower).contains("cancelled"), thrower);
		// dan, in survival in an ordinary world with no permissions, is the control case.
		assertTrue(console("throw dan egg", "throw dan egg").contains("cancelled"));
	}

	@Test
	void countPerPlayerBeforeTheCooldownAndZeroInterval() throws Exception {
		// With a limit of 3, ann's two eggs and bob's one all launch, and ann's third is then
		// cancelled, which shows the count is kept per player.
		start("interval: 3", "interval: 0", "max-amount-to-start-cooldown: 0", "max-amount-to-start-cooldown: 3");
		assertEquals(String.format("ann's egg launched%nann's egg launched%nbob's egg launched%n"),
				console("join ann world survival", "join bob world survival", "throw ann egg", "throw ann egg",
						"throw bob egg"));
		Thread.sleep(10);
		assertEquals(String.format("ann: §cYou can throw an egg again in 3 seconds.%nann's egg was cancelled%n"),
				console("throw ann egg"));
	}

	@Test
	void quitAndKickForgetCooldowns() throws Exception {
		start();
		// Each rejoin must launch at once, which shows the quit or kick dropped ann's cooldown;
		// the last leave sends ann offline before the next round.
		for (String leave : new String[] { "quit", "kick" })
			assertEquals(String.format("ann's egg launched%nann's egg launched%n"),
					console("join ann world survival", "throw ann egg", leave + " ann", "join ann world survival",
							"throw ann egg", leave + " ann"));
	}
}
