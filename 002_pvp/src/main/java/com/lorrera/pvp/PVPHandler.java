/*
 * A Bukkit plugin that keeps a PvP on/off flag for each player and cancels player-on-player melee,
 * projectile and poison splash damage unless both players have PvP on; hitting yourself is always
 * allowed. onEnable registers the listeners, writes the default config, reads the server-wide
 * default and loads the per-player flags from status.yml. getStatus falls back to that default for
 * any player without a saved flag. Each flag change rewrites the whole file. Messages come from
 * the config's messages section: @name references are expanded one level, @placeholders are filled
 * from arguments, and & colour codes are translated.
 */
package com.lorrera.pvp;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public class PVPHandler extends JavaPlugin implements Listener {
	private boolean globalPVP = false;
	/**
	 * Holds only players who have a flag set or loaded from status.yml; a missing key means
	 * globalPVP applies.
	 */
	private HashMap<String, Boolean> savedStatus = new HashMap<String, Boolean>(); //Uses UUID
	private File statusFile;
	/**
	 * Last successful /pvp use per player, in epoch seconds; entries are removed on quit.
	 */
	private HashMap<Player, Long> commandCooldown = new HashMap<Player, Long>();
	
	public void onEnable() {
		// Register events
		getServer().getPluginManager().registerEvents(this, this);
		saveDefaultConfig();
		// Fallback flag for players with no saved entry; false if the config lacks the key.
		globalPVP = getConfig().getBoolean("pvp",false);
		
		// Open status file
		statusFile = new File(getDataFolder() + "/status.yml" );
		// statusFile must be assigned before this call, because loadStatus and saveStatus both
		// read it.
		loadStatus();
	}
	
	@EventHandler
	public void onAttack(EntityDamageByEntityEvent ev) {
		// Handle Player vs Player Damage
		Entity victim = ev.getEntity();
		Entity attacker = ev.getDamager();
		boolean cancelled = false;
		
		if (ev.getDamager() instanceof Projectile) {
			// If damager is a projectile, set attacker to shooter (non-entity shooters such as dispensers count as no attacker)
			Projectile proj = (Projectile) attacker;
			ProjectileSource shooter = proj.getShooter();
			// Dispensers and other block shooters give null, which fails the Player check below,
			// so their hits are never blocked.
			attacker = (shooter instanceof Entity) ? (Entity) shooter : null;
		}

		if ((victim instanceof Player) && (attacker instanceof Player)) {
			// Check if player is attacking themselves
			Player vPlayer = (Player) victim;
			Player aPlayer = (Player) attacker; 
			// Self-damage skips the check, so your own arrows can still hit you.
			if (!vPlayer.equals(aPlayer)) {
				if (getStatus(vPlayer) == false || getStatus(aPlayer) == false) {
					// Show error messages and cancel event
					HashMap<String, String> args = new HashMap<String, String>();
					args.put("victim", vPlayer.getDisplayName());
					
					// When the attacker's own PvP is off, the "self" message is sent; otherwise
					// the victim is the one opted out, and the "other" message names them via
					// @victim.
					if (getStatus(aPlayer) == false) {
						aPlayer.sendMessage(getString("pvp.err.self", args));
					}else{
						aPlayer.sendMessage(getString("pvp.err.other",args));
					}
					cancelled = true;
				}
			}
		}
		
		// This only ever cancels; an event another listener already cancelled stays cancelled.
		if (cancelled) {
			if (!ev.isCancelled()) {
				ev.setCancelled(true);
			}
		}
		
	}
	
	@EventHandler
	public void onQuit(PlayerQuitEvent ev) {
		// Remove user from command cooldown
		if (commandCooldown.containsKey(ev.getPlayer())) {
			commandCooldown.remove(ev.getPlayer());
		}
	}
	
	@EventHandler
	public void onPotionDamage(PotionSplashEvent ev) {
		// Handle Player vs Player Poison damage
		Collection<LivingEntity> victims = ev.getAffectedEntities();
		ProjectileSource attacker = ev.getPotion().getShooter();
		boolean cancelled = false;
		
		if (attacker instanceof Player) {
			Player aPlayer = (Player) attacker;
			for (PotionEffect effect : ev.getPotion().getEffects()) {
				// Only effects of type POISON trigger the check; potions without poison pass
				// untouched.
				if (effect.getType().equals(PotionEffectType.POISON)) {
					// Potion is poison effect				
					for (LivingEntity victim : victims) {
						if (victim instanceof Player) {
							Player vPlayer = (Player) victim;
							// Check if player is attacking themselves
							if (!vPlayer.equals(aPlayer)) {
								if (getStatus(vPlayer) == false || getStatus(aPlayer) == false) {
									// Show error messages and cancel event
									HashMap<String, String> args = new HashMap<String, String>();
									args.put("victim", vPlayer.getDisplayName());
									
									if (getStatus(aPlayer) == false) {
										aPlayer.sendMessage(getString("pvp.err.self", args));
									}else{
										aPlayer.sendMessage(getString("pvp.err.other",args));
									}
									cancelled = true;
								}
							}
						}
					}
				}
				
			}
		}
		
		if (cancelled) {
			if (!ev.isCancelled()) {
				ev.setCancelled(true);
			}
		}

	}
	
	/**
	 * Returns false only for unmatched commands or when the console runs pvp or pvpstatus, which
	 * makes Bukkit show the command's usage.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (cmd.getName().equalsIgnoreCase("pvp")) {
			if (sender instanceof Player) {
				// Handle toggle PVP command
				Player p = (Player) sender;
				
				// Check cooldown
				long cseconds = System.currentTimeMillis()/1000;
				
				if (commandCooldown.containsKey(p)) {
					long lastCMD = commandCooldown.get(p);
					
					// Example with cooldown 10 and last use at 100: at 105 the command is blocked
					// and "time" is 10-5=5; at 110 it is still blocked with time 0; at 111 it
					// runs.
					if ((cseconds - lastCMD) <= getConfig().getInt("cooldown")) {
						// User can't execute this command yet
						
						HashMap<String, String> identifiers = new HashMap<String, String>();
						identifiers.put("time", Long.toString( getConfig().getLong("cooldown") - (cseconds - lastCMD) ));
						p.sendMessage(getString("pvp.cooldown", identifiers));
						return true;
					}
				}
				
				if (args.length <= 0) {
					// Just toggle PVP
					if (toggleStatus(p) == true) {
						p.sendMessage(getString("pvp.toggle.on"));
					}else{
						p.sendMessage(getString("pvp.toggle.off"));
					}
				}else{
					// Accepts true or false in any letter case; any other word is reported back
					// through @mode.
					if (args[0].equalsIgnoreCase("false") || args[0].equalsIgnoreCase("true")) {
						if (args[0].equalsIgnoreCase("false")) {
							p.sendMessage(getString("pvp.toggle.off"));
							setStatus(p, false);
						}else{
							p.sendMessage(getString("pvp.toggle.on"));
							setStatus(p, true);
						}
					}else{
						HashMap<String, String> identifiers = new HashMap<String, String>();
						identifiers.put("mode", args[0]);
						p.sendMessage(getString("pvp.err.mode", identifiers));
						return true; // User didn't input correct data, no need to update cooldown
					}
					
					
				}
				
				// Update cooldown
				commandCooldown.put(p, cseconds);
				
				return true;
			}
		}else if (cmd.getName().equalsIgnoreCase("pvpstatus")) {
			if (sender instanceof Player) {
				// Shows the players PVP status (on or off)
				Player p = (Player) sender;
				if (getStatus(p) == true) {
					p.sendMessage(getString("pvp.status.on"));
				}else{
					p.sendMessage(getString("pvp.status.off"));
				}
				return true;
			}
		}else if (cmd.getName().equalsIgnoreCase("pvpreload")) {
			// Needs no player sender, so the console can reload too.
			if (sender.hasPermission("pvphandler.reload")) {
				reloadConfig();
				sender.sendMessage(colFormat("&bReloaded Configuration for PVPHandler"));
			} else {
				HashMap<String, String> identifiers = new HashMap<String, String>();
				identifiers.put("permission", "pvphandler.reload");
				sender.sendMessage(getString("pvp.err.permission", identifiers));
			}
			return true;
		}
		return false;
	}

	public boolean canAttack(Player attacker, Player victim) {
		// Same rule the listeners apply, as a yes/no check: allowed on self-attack or when both
		// flags are on.
		return attacker.equals(victim) || (getStatus(attacker) && getStatus(victim));
	}
	
	public boolean getStatus(OfflinePlayer p) {
		// Returns what players pvp status is set too.
		// True is On, False is Off
		if (savedStatus.containsKey(p.getUniqueId().toString())) {
			return savedStatus.get(p.getUniqueId().toString());
		}else{
			return globalPVP;
		}
	}
	
	/**
	 * Returns the new state, which is already saved to disk by setStatus.
	 */
	public boolean toggleStatus(Player p) {
		// Toggles Players PVP Status
 		boolean status = getStatus(p);
		setStatus(p, !status);
		return !status;
	}
	
	public void setStatus(Player p, Boolean status) {
		// Sets players pvp status
		savedStatus.put(p.getUniqueId().toString(), status);
		saveStatus();
	}
	
	public void loadStatus() {
		// Loads PVP statuses from YAML file
		if (this.statusFile.exists()) {
			YamlConfiguration statusConfig = new YamlConfiguration();
			try {
				statusConfig.load(statusFile);
			} catch (IOException e) {
				e.printStackTrace();
				// Moving the unreadable file aside keeps its contents, since the next saveStatus
				// would otherwise overwrite status.yml.
				statusFile.renameTo(new File(statusFile + ".broken"));
			} catch (InvalidConfigurationException e) {
				e.printStackTrace();
				statusFile.renameTo(new File(statusFile + ".broken"));
			}
			
			// Set status data from configuration
			for (String key: statusConfig.getKeys(false)) {
				// A value that is not a boolean falls back to globalPVP.
				savedStatus.put(key, statusConfig.getBoolean(key, globalPVP));
			}
		}
	}
	
	public void saveStatus() {
		// Save pvp status yaml file
		YamlConfiguration statusConfig = new YamlConfiguration();
		
		// The file is rebuilt from memory, so it always mirrors savedStatus exactly.
		for (Map.Entry<String, Boolean> entry: savedStatus.entrySet()) {
			statusConfig.set(entry.getKey(), entry.getValue());
		}
		
		try {
			statusConfig.save(statusFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String getString(String name) {
		String str = getString(name,true);
		
		if (str == null) {
			// In debug mode a missing string logs twice: here and in the two-argument lookup.
			if (getConfig().getBoolean("debug", false) == true) {
				getLogger().info("Error getting language string " + name);
			}
		}
		
		return str;
	}
	
	public String getString(String name, Boolean recursive) {
		// Language parser
		ConfigurationSection strings = getConfig().getConfigurationSection("messages");
		if (strings.contains(name.toLowerCase())) {
			String str = strings.getString(name.toLowerCase());
			if (recursive) {
				Pattern p = Pattern.compile("@([A-z.]+)", Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(str);
				
				while (m.find()) {
					String r = getString(m.group(1),false);
					if (r != null) {
						// Tokens with no matching string, such as @victim, stay in place for the
						// placeholder step.
						str = str.replace(m.group(), r);
					}
				}
			}
			
			return this.colFormat(str);
		}
		
		if (getConfig().getBoolean("debug", false) == true) {
			getLogger().warning("Unable to find string '" + name + "' in language file");
		}
		return null;
	}
	
	public String getString(String name, HashMap<String, String> args) {
		String str = getString(name);
		
		if (str != null) {
			for (String key: args.keySet()) {
				// Colours are already translated, so & in a display name is not turned into a
				// colour. quoteReplacement keeps $ or \ in names from breaking replaceAll.
				// Example: "@victim has PvP off" with victim "Steve" becomes "Steve has PvP off".
				str = str.replaceAll("@"+key.toLowerCase(), Matcher.quoteReplacement(args.get(key)));
			}
			return str;
		}
		
		return null;
	}
	
	public String colFormat(String str) {
		// Turns & codes such as &b into Minecraft's section-sign colour codes.
		return ChatColor.translateAlternateColorCodes('&', str);
	}
	
}
