package com.lorrera.pvp;

import java.io.File;
import java.io.IOException;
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
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PVPHandler extends JavaPlugin implements Listener {

    private boolean globalPVP = false;
    /**
     * Keys are player UUID strings. A player with no key follows globalPVP, and any stored value
     * overrides it, even one equal to the default.
     */
    private HashMap<String,Boolean> savedStatus = new HashMap();
    private File statusFile;
    /**
     * onEnable method, called by Bukkit when the plugin is enabled.
     */
    @Override
    public void onEnable() {
        //Register events
        this.getServer().getPluginManager().registerEvents(this,this);

        //Config loading
        this.saveDefaultConfig();//Copies the config file to the data directory if one does not exist

        //Default status for players without a saved one
        this.globalPVP = this.getConfig().getBoolean("pvp",false);

        //Saved statuses
        statusFile = new File(this.getDataFolder() + "/status.yml");
        // This must run after globalPVP is read, because loadStatus uses it as the fallback for
        // unreadable entries.
        loadStatus();
    }


    @EventHandler
    public void onDamage(EntityDamageByEntityEvent ev) {
        //Checks player status before damaging.
        Entity victim = ev.getEntity();
        Entity attacker = ev.getDamager();

        boolean cancelled = false;
        // Only hits whose damager is itself a Player are checked, so damage from something a
        // player launched, such as a projectile, is never blocked here.
        if (victim instanceof Player && attacker instanceof Player) {
            Player vPlayer = (Player) victim;
            Player aPlayer = (Player) attacker;

            //Check status
            if (!(getStatus(vPlayer)) || !(getStatus(aPlayer))) {
                //PVP is off for someone.
                HashMap<String,String> args = new HashMap();
                args.put("victim",vPlayer.getDisplayName());

                // The attacker is the only one told; the self message wins when both players have
                // PVP off.
                if (!getStatus(aPlayer)) {
                    aPlayer.sendMessage(getString("pvp.err.self",args));
                } else {
                    aPlayer.sendMessage(getString("pvp.err.other",args));
                }
                cancelled = true;
            }
        }
        // This only ever cancels the event and never clears a cancel made elsewhere.
        if (cancelled && !ev.isCancelled()) {
            ev.setCancelled(true);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (cmd.getName().equalsIgnoreCase("pvp")) { //Toggle and turn off / on pvp status
            if (sender instanceof Player) {
                Player p = (Player)sender;

                if (args.length <= 0) {
                    //If no arguments then toggle
                    if (toggleStatus(p)) {
                        p.sendMessage(getString("pvp.toggle.on"));
                    } else {
                        p.sendMessage(getString("pvp.toggle.off"));
                    }
                } else {
                    // Only "true" or "false", in any case, are accepted; anything else is echoed
                    // back in the mode error.
                    if (args[0].equalsIgnoreCase("false") || args[0].equalsIgnoreCase("true")) { //Check its command arguments
                        if (args[0].equalsIgnoreCase("false")) {
                            p.sendMessage(getString("pvp.toggle.off"));
                            setStatus(p,false);
                        } else {
                            p.sendMessage(getString("pvp.toggle.on"));
                            setStatus(p,true);
                        }
                    } else {
                        //If arguments do not fit.
                        HashMap<String,String> identifiers = new HashMap();
                        identifiers.put("mode",args[0]);
                        p.sendMessage(getString("pvp.err.mode",identifiers));
                    }
                }
                // Non-player senders fall through to return false, so Bukkit shows the usage text.
                return true;
            }
        } else if (cmd.getName().equalsIgnoreCase("pvpstatus")) { //View PVP status
            if (sender instanceof Player) {
                Player p = (Player)sender;
                if (getStatus(p)) { //Ask if player status is on or off
                    p.sendMessage(getString("pvp.status.on"));
                } else {
                    p.sendMessage(getString("pvp.status.off"));
                }
                return true;
            }
        } else if (cmd.getName().equalsIgnoreCase("pvpreload")) {
            if (sender.hasPermission("pvphandler.reload")) {
                // This does not re-read the "pvp" default, which is only read on enable, nor the
                // saved statuses.
                this.reloadConfig(); //Reload configuration
                sender.sendMessage(colFormat("&bReloaded Configuration for PVPHandler"));
            } else {
                //If no permission to reload
                HashMap<String,String> identifiers = new HashMap();
                identifiers.put("permission","pvphandler.reload");
                sender.sendMessage(getString("pvp.err.permission",identifiers));
            }
            return true;
        }

        return false;
    }



    /**
     * Methods below can be used to modify the status of players via code.
     */
    public boolean getStatus(OfflinePlayer p) {
        if (this.savedStatus.containsKey(p.getUniqueId().toString())) {
            return this.savedStatus.get(p.getUniqueId().toString());
        }
        return this.globalPVP;
    }

    public boolean toggleStatus(Player p) {
        boolean status = getStatus(p);
        setStatus(p,!status);
        // Returns the new status, not the old one.
        return !status;
    }

    public void setStatus(Player p,Boolean status) {
        // Every change rewrites the whole status file at once.
        savedStatus.put(p.getUniqueId().toString(),status);
        saveStatus();
    }

    public void loadStatus() {
        if (statusFile.exists()) {
            YamlConfiguration c = new YamlConfiguration();
            try {
                // If loading fails the configuration stays empty, so no statuses are loaded and
                // the defaults apply; the file is kept as status.yml.broken.
                c.load(statusFile);
            } catch (IOException e) {
                e.printStackTrace();
                statusFile.renameTo(new File(statusFile + ".broken"));
            } catch (InvalidConfigurationException e) {
                e.printStackTrace();
                statusFile.renameTo(new File(statusFile + ".broken"));
            }

            //Get all keys in the file
            for (String key : c.getKeys(false)) {
                // A missing or non-boolean entry is stored as the default at load time, so it
                // keeps that value even if the default changes later.
                savedStatus.put(key,c.getBoolean(key,globalPVP));
            }
        }
    }

    public void saveStatus() {
        //Save all statuses to file
        YamlConfiguration c = new YamlConfiguration();
        for (Map.Entry<String,Boolean> entry : savedStatus.entrySet()) {
            c.set(entry.getKey(),entry.getValue());
        }

        //Run save
        try {
            // A failed save is only logged; the in-memory status has already changed.
            c.save(statusFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Methods below are used for string handling.
     */
    public String getString(String name) {
        String str = this.getString(name,true);
        if (str == null) {
            this.getLogger().info("Error getting language string " + name);
        }
        return str;
    }

    public String getString(String name,Boolean recursive) {
        //Load Strings
        ConfigurationSection strings = this.getConfig().getConfigurationSection("messages");

        if (strings.contains(name.toLowerCase())) { //Contains string?
            String str = strings.getString(name.toLowerCase());
            if (recursive) {
                //Get other strings from this string.
                Pattern p = Pattern.compile("@([A-z.]+)",Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(str);
                while (m.find()) {
                    //Replace this sub string
                    String r = getString(m.group(1),false);
                    if (r != null) {
                        str = str.replace(m.group(),r);
                    }
                }
            }
            return colFormat(str);
        }

        //No string found.
        this.getLogger().info("Unable to find string in language file");
        for (String lang : strings.getKeys(false)) {
            this.getLogger().info(lang);
        }
        return null;
    }

    public String getString(String name,HashMap<String,String> args) {
        String str = getString(name);
        if (str != null) {
            for (String key : args.keySet()) {
                // This runs after colour codes and @ references are handled, so "@victim" is kept
                // only when no message is named "victim". For example, victim=Steve turns
                // "&c@victim" into a red "Steve", and any & in Steve's name stays as typed.
                str = str.replace("@" + key.toLowerCase(),args.get(key));
            }
            return str;
        }
        return null;
    }

    public String colFormat(String str) { //Format colors in a string
        return ChatColor.translateAlternateColorCodes('&', str);
    }
}
