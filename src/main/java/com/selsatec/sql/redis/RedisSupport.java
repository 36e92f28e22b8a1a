/*
 * Keeps one Jedis connection pool per named configuration and stores data in Redis under prefixed
 * keys: "MAP." hashes of serialized values, "KV." plain strings, "OBJ." serialized objects and
 * "DI." counters. getRedis caches one instance per name, and its constructor builds the pool from
 * config entries and sets initialize only after a test borrow succeeds. While initialize is false,
 * every operation returns null or does nothing. Each operation borrows a connection through
 * getJedis, which switches it to the configured database, and hands it back to the pool in a
 * finally block. console refreshes its logging flags from Redis at most once every 30 seconds.
 */
package com.selsatec.sql.redis;

import com.selsatec.lang.Serialize;
import com.selsatec.web.helper.$;
import com.selsatec.web.helper.ConfigHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisSupport {
    private static Map<String, RedisSupport> redises;

    static {
        redises = new HashMap<String, RedisSupport>();
    }

    /**
     * Synchronized so that concurrent first calls for one name build a single pool. An instance
     * whose construction failed is cached too, so later calls for that name get the same
     * uninitialized instance and no new attempt is made.
     */
    public static synchronized RedisSupport getRedis(String name) {
        RedisSupport redisSupport = redises.get(name);
        if (redisSupport != null) {
            return redisSupport;
        }
        redisSupport = new RedisSupport(name);
        redises.put(name, redisSupport);
        return redisSupport;
    }


    /**
     * Requires all six entries to exist, so for name "cache" these are cache.host, cache.port,
     * cache.max, cache.min, cache.timeout and cache.index; password is read but not checked. Any
     * exception here, such as a non-numeric port or a refused test connection, is caught below and
     * leaves initialize false.
     */
    private RedisSupport(String name) {
        try {
            Boolean allFound = true;
            String[] configKeys = new String[]{"host", "port", "max", "min", "timeout", "index"};
            for (String key : configKeys) {
                if (!ConfigHelper.contains(name + "." + key)) {
                    String message = "\n";
                    message += name + "####################redis数据源[" + name + "]#######################\n";
                    for (int j = 0; j < configKeys.length; j++) {
                        String k = configKeys[j];
                        message += name + "." + k + "=\n";
                    }
                    allFound = false;
                }
            }
            if (allFound) {
                config = new JedisPoolConfig();
                // "max" becomes the pool's active limit, "min" its idle limit, and "timeout"
                // serves both as the wait for a free connection here and as the socket timeout
                // passed to the pool below.
                config.setMaxActive(Integer.parseInt($.config(name + ".max")));
                config.setMaxIdle(Integer.parseInt($.config(name + ".min")));
                config.setMaxWait(Integer.parseInt($.config(name + ".timeout")));
                config.setTestOnBorrow(true);
                index = Integer.parseInt($.config(name + ".index", "0"));
                pool = new JedisPool(config,
                    $.config(name + ".host"),
                    Integer.parseInt($.config(name + ".port", "6379")),
                    Integer.parseInt($.config(name + ".timeout", "3000")),
                    $.config(name + ".password"));
                /*使用一次redis，保证数据能够成功使用*/
                Jedis jedis = pool.getResource();
                // The test borrow makes an unreachable server throw here, inside the constructor's
                // try, before initialize is set.
                pool.returnResource(jedis);

                initialize = true;
            } else {
                $.trace("ERROR - 初始化Reids时出错，在config.properties文件中未找到" + name + ".***属性");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Shared by every operation; each borrowed Jedis must go back to this pool, either through
     * returnResource or returnBrokenResource.
     */
    JedisPool pool;
    JedisPoolConfig config;
    /** Deletes the keys matching ARGV[1] one by one and returns how many were deleted. */
    private static final String CLEAR_SCRIPT = "local n = 0 for _, k in ipairs(redis.call('keys', ARGV[1])) do n = n + redis.call('del', k) end return n";
    /** The glob characters of KEYS patterns, escaped in a map name. */
    private static final String GLOB = "([*?\\[\\]\\\\])";

    /**
     * The caller owns the returned connection and must give it back with returnResource. SELECT is
     * sent only when the connection's current database differs from index. On failure the
     * connection is returned as broken, so the pool discards it, and null is returned. Callers
     * that get null throw inside their own try, where the catch handles it like any other failure.
     */
    public Jedis getJedis() {
        Jedis jedis = null;
        try {
            jedis = pool.getResource();
            if (index != jedis.getDB().intValue()) {
                jedis.select(index);
            }
            return jedis;
        } catch (Exception ex) {
            $.trace(ex.getMessage());
            if (jedis != null) {
                pool.returnBrokenResource(jedis);
            }
        }
        return null;
    }

    /**
     * Database number taken from the "index" entry; getJedis compares each borrowed connection
     * against it.
     */
    Integer index = 0;
    public Boolean initialize = false;
    public Boolean debug = false;
    /**
     * Starts at construction time, so no flags are read from Redis during the first 30 seconds,
     * and console stays false until then.
     */
    Date last_console_time = new Date();
    Boolean console = false;

    /**
     * Refreshes the flags when more than 30 * 1000 = 30000 ms have passed since the last refresh.
     * Only the exact string "true" in INI.console enables printing. INI.debug holds a millisecond
     * timestamp, and debug is true while that time is still in the future. A value of now plus
     * 600000, for example, keeps it on for ten minutes. The refresh time is reset even after a
     * failed read, so the next attempt waits another 30 seconds.
     */
    public void console(Object... objects) {

        if (!initialize) {
            return;
        }
        if (new Date().getTime() - last_console_time.getTime() > 30 * 1000) {
            Jedis jedis = this.getJedis();
            try {
                console = $.equals("true", jedis.get("INI.console"));
                debug = $.parseLong($.or(jedis.get("INI.debug"), String.valueOf(new Date().getTime()))) > new Date().getTime();
            } catch (Exception ex) {
                $.trace(ex.getMessage());
            } finally {
                if (jedis != null) {
                    pool.returnResource(jedis);
                }
            }

            last_console_time = new Date();
        }
        if (!console) {
            return;
        }

        // Joins the arguments with spaces, so console("set value", "user", "42", "x") prints
        // "REDIS - set value user 42 x".
        String strConsole = "REDIS -";
        for (Object object : objects) {
            strConsole += " " + object;
        }
        System.out.println(strConsole);
    }

    /**
     * A null value removes the field instead of storing it. The value is stored serialized under
     * field key of hash "MAP."+map. The value is returned whether or not the write succeeded, so
     * the return value cannot signal failure.
     */
    public Object setMap(String map, String key, Object value) {
        if (!initialize) {
            return null;
        }
        console("set map value", map, key, value);
        if (value == null) {
            deleteMap(map, key);
            return null;
        }
        Jedis jedis = this.getJedis();
        try {
            jedis.hset(("MAP." + map).getBytes("UTF-8"), key.getBytes("UTF-8"), Serialize.serialize(value));
        } catch (Exception ex) {
            $.trace(ex.getMessage());
            return value;
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }

        return value;
    }

    /**
     * A missing or empty field yields null. The cast to T is unchecked, so a type mismatch
     * surfaces as a ClassCastException at the caller's assignment, not here.
     */
    public <T> T getMap(String map, String key) {
        if (!initialize) {
            return null;
        }
        console("get map value", map, key);
        Jedis jedis = this.getJedis();
        try {
            byte[] bytes = jedis.hget(("MAP." + map).getBytes("UTF-8"), key.getBytes("UTF-8"));
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            return (T) Serialize.unserialize(bytes);
        } catch (Exception ex) {
            $.trace(ex.getMessage());
            return null;
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * Uses the string form of the hash name, which matches the UTF-8 bytes setMap writes. Field
     * names come back decoded as strings.
     */
    public Set<String> getMapKeys(String map) {
        if (!initialize) {
            return null;
        }
        console("get map keys", map);
        Jedis jedis = this.getJedis();
        try {
            return jedis.hkeys("MAP." + map);
        } catch (Exception ex) {
            $.trace(ex.getMessage());
            return null;
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * Returns how many of the given fields existed and were removed. Redis rejects HDEL with no
     * fields, so an empty key array ends in the catch and returns null.
     */
    public Long deleteMap(String map, String... key) {
        if (!initialize) {
            return null;
        }
        console("delete value", map, key);
        Jedis jedis = this.getJedis();
        try {
            return jedis.hdel("MAP." + map, key);
        } catch (Exception ex) {
            $.trace(ex.getMessage());
            return null;
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * Deletes the whole hash with all its fields, returning 1 if it existed and 0 otherwise.
     */
    public Long clearMap(String map) {
        if (!initialize) {
            return null;
        }
        console("clear value", map);

        Jedis jedis = this.getJedis();
        try {
            return jedis.del("MAP." + map);
        } catch (Exception ex) {
            $.trace(ex.getMessage());
            return null;
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * The TTL applies to the whole hash; Redis has no per-field expiry here.
     */
    public void setMapExpire(String map, int seconds) {
        if (!initialize) {
            return;
        }
        Jedis jedis = this.getJedis();
        try {
            jedis.expire(("MAP." + map).getBytes("UTF-8"), seconds);
        } catch (Exception ex) {
            $.trace(ex.getMessage());
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * Integer division truncates the milliseconds to Unix seconds, so 90500 ms becomes 90.
     */
    public void setMapExpireTime(String map, Date atTime) {
        if (!initialize) {
            return;
        }
        Jedis jedis = this.getJedis();
        try {
            jedis.expireAt(("MAP." + map).getBytes("UTF-8"), atTime.getTime() / 1000);
        } catch (Exception ex) {
            $.trace(ex.getMessage());
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * The key is "KV." + map + "." + key, so map "user" with key "42" gives "KV.user.42". Because
     * dots join the parts, map "a.b" with key "c" and map "a" with key "b.c" share the key
     * "KV.a.b.c".
     */
    public String setValue(String map, String key, String value) {
        if (!initialize) {
            return null;
        }
        console("set value", map, key, value);
        Jedis jedis = this.getJedis();
        try {
            jedis.set("KV." + map + "." + key, value);
        } catch (Exception ex) {
            $.trace(ex.getMessage());
            return value;
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }

        return value;
    }

    /**
     * SETEX stores the value and its TTL in one command, replacing any earlier value and TTL.
     */
    public String setValue(String map, String key, String value, Integer seconds) {
        if (!initialize) {
            return null;
        }
        console("set value", map, key, value, seconds);
        Jedis jedis = this.getJedis();
        try {
            jedis.setex("KV." + map + "." + key, seconds, value);
        } catch (Exception ex) {
            $.trace(ex.getMessage());
            return value;
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }

        return value;
    }

    public String getValue(String map, String key) {
        if (!initialize) {
            return null;
        }
        console("get value", map, key);
        Jedis jedis = this.getJedis();
        try {
            return jedis.get("KV." + map + "." + key);
        } catch (Exception ex) {
            $.trace(ex.getMessage());
            return null;
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * Prefixes each key the same way setValue does and deletes them in one DEL. The return value
     * counts only the keys that existed.
     */
    public Long deleteValue(String map, String... key) {
        if (!initialize) {
            return null;
        }
        console("delete value", map, key);
        Jedis jedis = this.getJedis();
        try {
            String[] keys = new String[key.length];
            for (int i = 0; i < key.length; i++) {
                keys[i] = "KV." + map + "." + key[i];
            }
            return jedis.del(keys);
        } catch (Exception ex) {
            $.trace(ex.getMessage());
            return null;
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * The returned count includes the CLEARING marker written first, so a map holding 3 keys
     * returns 4. Escaping turns map "a*b" into the pattern "KV.a\*b.*".
     */
    public Long clearValue(String map) {
        if (!initialize) {
            return null;
        }
        console("clear value", map);
        // The marker key "KV."+map+".CLEARING" matches the pattern, so the script below deletes it
        // along with the rest.
        setValue(map, "CLEARING", "true");
        Jedis jedis = this.getJedis();
        try {
            // KEYS walks the whole keyspace in one call. Glob characters in the map name are
            // escaped, but "KV.a.*" still matches the keys of map "a.b". Keys are deleted one by
            // one, as unpack of thousands of keys overflows the script's stack.
            return $.parseLong(jedis.eval(CLEAR_SCRIPT, 0, "KV." + map.replaceAll(GLOB, "\\\\$1") + ".*"));
        } catch (Exception ex) {
            $.trace(ex.getMessage());
            return null;
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * Takes seconds as a relative TTL on the single "KV." key.
     */
    public void setValueExpire(String map, String key, int seconds) {
        if (!initialize) {
            return;
        }
        Jedis jedis = this.getJedis();

        try {
            jedis.expire(("KV." + map + "." + key).getBytes("UTF-8"), seconds);
        } catch (Exception ex) {
            $.trace(ex.getMessage());
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * Converts the Date to Unix seconds by truncating division, as the other ExpireTime methods
     * do.
     */
    public void setValueExpireTime(String map, String key, Date atTime) {
        if (!initialize) {
            return;
        }
        Jedis jedis = this.getJedis();

        try {
            jedis.expireAt(("KV." + map + "." + key).getBytes("UTF-8"), atTime.getTime() / 1000);
        } catch (Exception ex) {
            $.trace(ex.getMessage());
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * Same key layout as setValue with the "OBJ." prefix, but the key is UTF-8 bytes and the value
     * is serialized. A null value deletes the key, and the return value does not signal whether
     * the write failed.
     */
    public Object setObject(String map, String key, Object value) {
        if (!initialize) {
            return null;
        }
        console("set object", map, key, value);
        if (value == null) {
            deleteObject(map, key);
            return null;
        }
        Jedis jedis = this.getJedis();
        try {
            jedis.set(("OBJ." + map + "." + key).getBytes("UTF-8"), Serialize.serialize(value));
        } catch (Exception ex) {
            $.trace(ex.getMessage());
            return value;
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
        return value;

    }

    /**
     * SETEX writes the serialized value and its TTL together. A null value deletes the key and
     * sets no TTL.
     */
    public Object setObject(String map, String key, Object value, Integer seconds) {
        if (!initialize) {
            return null;
        }
        console("set object", map, key, value, seconds);
        if (value == null) {
            deleteObject(map, key);
            return null;
        }
        Jedis jedis = this.getJedis();
        try {
            jedis.setex(("OBJ." + map + "." + key).getBytes("UTF-8"), seconds, Serialize.serialize(value));
        } catch (Exception ex) {
            $.trace(ex.getMessage());
            return value;
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
        return value;

    }

    /**
     * A missing or empty key yields null, and the unchecked cast to T fails at the caller if the
     * stored type differs.
     */
    public <T> T getObject(String map, String key) {
        if (!initialize) {
            return null;
        }
        console("get object", map, key);
        Jedis jedis = this.getJedis();
        try {
            byte[] bytes = jedis.get(("OBJ." + map + "." + key).getBytes("UTF-8"));
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            return (T) Serialize.unserialize(bytes);
        } catch (Exception ex) {
            $.trace(ex.getMessage());
            return null;
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * Returns 1 when the key existed and was removed, 0 when it did not.
     */
    public <T> Long deleteObject(String map, String key) {
        if (!initialize) {
            return null;
        }
        console("delete object", map, key);
        Jedis jedis = this.getJedis();
        try {
            return jedis.del(("OBJ." + map + "." + key).getBytes("UTF-8"));
        } catch (Exception ex) {
            $.trace(ex.getMessage());
            return null;
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * The marker is stored through setObject, so it is a serialized string that matches the "OBJ."
     * pattern and counts toward the returned total.
     */
    public <T> Long clearObject(String map) {
        if (!initialize) {
            return null;
        }
        console("clear object", map);
        setObject(map, "CLEARING", "true");
        Jedis jedis = this.getJedis();
        try {
            return $.parseLong(jedis.eval(CLEAR_SCRIPT, 0, "OBJ." + map.replaceAll(GLOB, "\\\\$1") + ".*"));
        } catch (Exception ex) {
            $.trace(ex.getMessage());
            return null;
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * Applies a relative TTL in seconds to one "OBJ." key.
     */
    public void setObjectExpire(String map, String key, int seconds) {
        if (!initialize) {
            return;
        }
        Jedis jedis = this.getJedis();

        try {
            jedis.expire(("OBJ." + map + "." + key).getBytes("UTF-8"), seconds);
        } catch (Exception ex) {
            $.trace(ex.getMessage());
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * The Date is truncated to whole Unix seconds before EXPIREAT.
     */
    public void setObjectExpireTime(String map, String key, Date toTime) {
        if (!initialize) {
            return;
        }
        Jedis jedis = this.getJedis();
        try {
            jedis.expireAt(("OBJ." + map + "." + key).getBytes("UTF-8"), toTime.getTime() / 1000);
        } catch (Exception ex) {
            $.trace(ex.getMessage());
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * The pattern is passed through unchanged, with no prefix and no escaping, so callers must
     * write the full key form, such as "KV.user.*". On failure the catch falls through to the
     * trailing return null.
     */
    public String[] getKeys(String pattern) {
        if (!initialize) {
            return null;
        }
        console("keys", pattern);
        Jedis jedis = this.getJedis();
        try {
            return jedis.keys(pattern).toArray(new String[]{});
        } catch (Exception ex) {
            $.trace(ex.getMessage());
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
        return null;
    }

    /**
     * A missing "DI." key counts as 0, so the first incr returns 1. A value that is not an integer
     * makes Redis return an error, which yields null.
     */
    public Long incr(String key) {
        if (!initialize) {
            return null;
        }
        Jedis jedis = this.getJedis();
        try {
            return jedis.incr("DI." + key);
        } catch (Exception ex) {
            $.trace(ex.getMessage());
            return null;
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * A missing key counts as 0, so the first decr returns -1.
     */
    public Long decr(String key) {
        if (!initialize) {
            return null;
        }
        Jedis jedis = this.getJedis();
        try {
            return jedis.decr("DI." + key);
        } catch (Exception ex) {
            $.trace(ex.getMessage());
            return null;
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * Times repeated reads of one key against the "lazy.redis.0" source, printing the milliseconds
     * elapsed since start after each call. The figures are cumulative. Because getRedis returns
     * the cached instance, only the first call includes pool setup.
     */
    public static void main(String... strings) {
        Date start = new Date();
        String v = getRedis("lazy.redis.0").getValue("CsMember", "123");
        $.trace("dd", new Date().getTime() - start.getTime());
        // Stores an empty string, so the later reads of the same key return "" rather than null.
        getRedis("lazy.redis.0").setValue("CsMember", "123", "");
        v = getRedis("lazy.redis.0").getValue("CsMember", "123");
        $.trace("dd", new Date().getTime() - start.getTime());
        v = getRedis("lazy.redis.0").getValue("CsMember", "123");
        $.trace("dd", new Date().getTime() - start.getTime());
        v = getRedis("lazy.redis.0").getValue("CsMember", "123");
        $.trace("dd", new Date().getTime() - start.getTime());
        v = getRedis("lazy.redis.0").getValue("CsMember", "123");
        $.trace("dd", new Date().getTime() - start.getTime());
        v = getRedis("lazy.redis.0").getValue("CsMember", "123");
        $.trace("dd", new Date().getTime() - start.getTime());
        v = getRedis("lazy.redis.0").getValue("CsMember", "123");
        $.trace("dd", new Date().getTime() - start.getTime());
        v = getRedis("lazy.redis.0").getValue("CsMemberE", "123");
        $.trace("dd", new Date().getTime() - start.getTime());
    }
}
