/*
 * Acts as the session facade: it holds the store, settings, runtime, two caches, context, id and
 * options, and forwards most value, event and user-data calls to SessionStore. Running an
 * experiment looks up a TestDefinition in the store under a key built from the test name. It then
 * reflectively invokes the public no-argument method that the definition names on the test,
 * falling back to baseline() when lookup or invocation fails. Variable reads check the stored
 * entry's type against the variable before returning its value, and return the variable's default
 * on any mismatch. Static helpers check and read Properties against fixed key sets and lookup
 * maps, all built at class load from the messages table.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeSession {
    private static final String TAG = ApptimizeSession.class.getSimpleName();
    /**
     * Holds 66 entries, and the code reads them only by fixed index, with 65 as the highest.
     * Inserting, removing or reordering an entry changes which text each log line, store key or
     * name replacement uses.
     */
    private static final String[] messages = {decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")), decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")), decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")), decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray("")),
            decodeChars(toCharArray(""))};

    /**
     * Built the same way as the messages entries; being public and non-final, any code can
     * reassign it.
     */
    public static String configPrefix = decodeChars(toCharArray(""));

    /**
     * The only property names validateProperties accepts; any other name makes it throw
     * PropertyException.
     */
    static final Set<String> validKeys;
    /**
     * Translates a raw property value for readMappedKey; readMapped rejects a value that is not a
     * key here.
     */
    static final Map<String, String> aliasMap;
    /**
     * Translates a raw property value for readMappedValue, under the same rule as aliasMap.
     */
    static final Map<String, String> typeMap;

    private final SessionSettings settings;
    private final SessionStore store;
    private final SessionRuntime runtime;
    private final CacheHolder cacheA;
    private final CacheHolder cacheB;
    private final Context context;
    private final String instanceId;
    private final ApptimizeOptions options;

    static {
        final Set<String> keys = new HashSet<>();
        keys.add(decodeChars(toCharArray("")));
        keys.add(decodeChars(toCharArray("")));
        keys.add(decodeChars(toCharArray("")));
        keys.add(decodeChars(toCharArray("")));
        keys.add(decodeChars(toCharArray("")));
        keys.add(decodeChars(toCharArray("")));
        keys.add(decodeChars(toCharArray("")));
        keys.add(decodeChars(toCharArray("")));
        // Filled first and then wrapped unmodifiable, so any later add or put throws
        // UnsupportedOperationException.
        validKeys = Collections.unmodifiableSet(keys);

        final Map<String, String> aliasMapInit = new HashMap<>();
        aliasMapInit.put(decodeChars(toCharArray("")), decodeChars(toCharArray("")));
        aliasMapInit.put(decodeChars(toCharArray("")), decodeChars(toCharArray("")));
        aliasMapInit.put(decodeChars(toCharArray("")), decodeChars(toCharArray("")));
        aliasMapInit.put(decodeChars(toCharArray("")), decodeChars(toCharArray("")));
        aliasMap = Collections.unmodifiableMap(aliasMapInit);

        final Map<String, String> typeMapInit = new HashMap<>();
        typeMapInit.put(decodeChars(toCharArray("")), decodeChars(toCharArray("")));
        typeMapInit.put(decodeChars(toCharArray("")), decodeChars(toCharArray("")));
        typeMapInit.put(decodeChars(toCharArray("")), decodeChars(toCharArray("")));
        typeMapInit.put(decodeChars(toCharArray("")), decodeChars(toCharArray("")));
        typeMap = Collections.unmodifiableMap(typeMapInit);
    }

    public ApptimizeSession(SessionStore store, SessionSettings settings, SessionRuntime runtime,
                            Context context, String instanceId, CacheHolder cacheA,
                            CacheHolder cacheB, ApptimizeOptions options) {
        // When the shared SessionRuntime.controlState is nonzero at construction, the static
        // ApptimizeLog.controlCounter is incremented. getVariable later checks that counter to
        // decide whether to write controlState back.
        int flag = SessionRuntime.controlState;
        this.store = store;
        this.settings = settings;
        this.runtime = runtime;
        this.context = context;
        this.instanceId = instanceId;
        this.cacheA = cacheA;
        this.cacheB = cacheB;
        this.options = options;
        if (flag != 0) {
            ApptimizeLog.controlCounter++;
        }
    }

    /**
     * Picks the method name from def, or messages[51] when def is null, and invokes that method on
     * the test. Returns a RuntimeException instead of throwing it. Returns null after success and
     * after every fallback, including fallbacks that ran baseline().
     */
    public static RuntimeException runTestMethod(ApptimizeTest test, TestDefinition def, String name, SessionStore store) {
        int flag = SessionRuntime.controlState;
        String instrKey = messages[51];
        try {
            if (def != null) {
                instrKey = def.getMethodName();
            }

            Method method;
            try {
                // getMethod finds only public methods, inherited ones included, taking no
                // parameters.
                method = test.getClass().getMethod(instrKey);
            } catch (NoSuchMethodException nsme) {
                method = null;
                String alternateKey = null;
                String tempInstrKey = instrKey;
                // Only the first matching branch builds an alternate name. In the second branch
                // the warning below names the alternate, while in the first it names the original.
                if (instrKey.contains(messages[48])) {
                    alternateKey = instrKey.replace(messages[44], messages[59]);
                } else if (instrKey.contains(messages[62])) {
                    alternateKey = instrKey.replace(messages[33], messages[54]);
                    tempInstrKey = alternateKey;
                }

                if (alternateKey != null) {
                    try {
                        method = test.getClass().getMethod(alternateKey);
                        // instrKey changes only when the alternate resolves, so later log lines
                        // name the method actually found.
                        instrKey = alternateKey;
                    } catch (NoSuchMethodException e) {
                        method = null;
                    }
                }

                if (method == null) {
                    ApptimizeLog.warn(TAG, messages[46] + tempInstrKey + messages[63] + name + messages[60]);
                    instrKey = messages[41];
                    test.baseline();
                    return null;
                }
            }

            if (def != null) {
                ApptimizeLog.info(TAG, messages[55] + name + messages[57] + instrKey + messages[37]);
            }
            // A declared exception type that is not a RuntimeException subtype makes the method
            // refused: baseline() runs and null is returned. When controlState is nonzero, the
            // loop stops after checking the first declared type.
            for (Class<?> exception : method.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(exception)) {
                    ApptimizeLog.warn(TAG, messages[47] + instrKey + messages[50] + name + messages[56]);
                    instrKey = messages[34];
                    test.baseline();
                    return null;
                }
                if (flag != 0) {
                    break;
                }
            }

            // Access is recorded before the call, so it counts even if the test method then
            // throws.
            if (def != null && store != null) {
                store.recordAccess(KeyUtils.buildKey(messages[35], null, name));
            }

            try {
                method.invoke(test);
                return null;
            } catch (IllegalAccessException e2) {
                ApptimizeLog.error(TAG, messages[49] + instrKey + messages[58] + name + messages[38], e2);
                instrKey = messages[53];
                test.baseline();
                return null;
            } catch (InvocationTargetException e3) {
                // Only a RuntimeException cause is handed back to the caller. An Error or checked
                // cause is logged and swallowed with a null result, and baseline() is not run.
                if (e3.getCause() instanceof RuntimeException) {
                    ApptimizeLog.error(TAG, messages[36] + instrKey + messages[40] + name + messages[64], e3);
                    return (RuntimeException) e3.getCause();
                }

                ApptimizeLog.error(TAG, messages[43] + instrKey + messages[39] + name + messages[52], e3);
                return null;
            }
        }
        catch (RuntimeException e) {
            // This catches RuntimeExceptions from any step above, including those thrown by
            // baseline() in the fallback paths, and returns them rather than rethrowing.
            ApptimizeLog.error(TAG, messages[42] + instrKey + messages[45] + name + messages[61], e);
            return e;
        }
    }

    /**
     * Run an experiment with a given name.
     * Returns any exceptions thrown by the experiment code.
     */
    public RuntimeException runExperiment(String name, ApptimizeTest test) {
        // def stays null unless the store holds a TestDefinition under the name's key. In that
        // case runTestMethod falls back to the messages[51] method name and records no access.
        TestDefinition def = null;
        try {
            final String cacheKey = KeyUtils.buildKey(messages[27], null, name);

            final StoredEntry cachedValue = store.getEntry(cacheKey);
            if (cachedValue == null) {
                ApptimizeLog.debug(TAG, messages[30] + name + messages[29]);
            }

            if (cachedValue instanceof TestDefinition) {
                def = (TestDefinition) cachedValue;
            } else if (cachedValue != null || SessionRuntime.controlState != 0) {
                ApptimizeLog.info(TAG, messages[28] + name + messages[25]);
            }
        } catch (Exception e) {
            // A lookup failure skips reflection entirely. Only baseline() runs, and any
            // RuntimeException it throws is returned.
            ApptimizeLog.severe(TAG, messages[26], e);
            try {
                test.baseline();
            } catch (RuntimeException re) {
                return re;
            }
            return null;
        }
        // Called outside the try, so failures during the run are not reported as lookup failures.
        return runTestMethod(test, def, name, store);
    }

    public SessionStore getStore() {
        return store;
    }

    public SessionSettings getSettings() {
        return settings;
    }

    public SessionInfo getSession() {
        return runtime.getSessionInfo();
    }

    public void removeValue(String name) {
        store.removeValue(name);
    }

    public void recordDouble(String eventName, double value) {
        store.recordDouble(eventName, value);
    }

    public void setDouble(String key, double value) {
        store.setDouble(key, value);
    }

    public void recordEvent(String eventName, EventKind kind, Map<String, Object> userInfo) {
        // The store receives a copy, so later changes to the caller's map do not reach it; a null
        // map makes the HashMap constructor throw NullPointerException.
        store.recordEvent(eventName, kind, new HashMap<>(userInfo));
    }

    /**
     * Get the value for a Variable
     */
    public <T> T getVariable(ApptimizeVar<T> var) {
        // Returns the variable's default on each failed check: no entry, differing type, or, when
        // the variable names a type, an entry that is not a NamedTypeEntry or has another type
        // name. Each mismatch also records TYPE_MISMATCH in the runtime diagnostics.
        int flag = SessionRuntime.controlState;
        final T defaultValue = VarAccessor.getDefaultValue(var);
        final String cacheKey = VarAccessor.getKey(var);
        final StoredEntry variableInfo = store.getEntry(cacheKey);
        if (variableInfo == null) {
            ApptimizeLog.debug(TAG, messages[18] + KeyUtils.describeKey(cacheKey) + messages[12]);
            return defaultValue;
        }

        if (!variableInfo.getType().equals(VarAccessor.getType(var))) {
            ApptimizeLog.warn(TAG, messages[15] + KeyUtils.describeKey(cacheKey) + messages[14] + variableInfo.getType() + messages[13]);
            runtime.getDiagnostics().record(DiagnosticEvent.TYPE_MISMATCH);
            return defaultValue;
        }

        String desiredString = VarAccessor.getTypeName(var);
        if (desiredString != null) {
            if (!(variableInfo instanceof NamedTypeEntry)) {
                ApptimizeLog.warn(TAG, messages[16] + KeyUtils.describeKey(cacheKey) + messages[20]);
                runtime.getDiagnostics().record(DiagnosticEvent.TYPE_MISMATCH);
                return defaultValue;
            }

            NamedTypeEntry stringInfo = (NamedTypeEntry) variableInfo;
            String typeName = stringInfo.getTypeName();

            if (!desiredString.equals(typeName)) {
                ApptimizeLog.warn(TAG, messages[21] + KeyUtils.describeKey(cacheKey) + messages[22] + typeName + messages[19]);
                runtime.getDiagnostics().record(DiagnosticEvent.TYPE_MISMATCH);
                return defaultValue;
            }
        }

        // Reached only after every check passes, so reads that fall back to the default because of
        // a mismatch are never recorded as access.
        store.recordAccess(cacheKey);

        T value;
        // An entry flagged usesDefault yields the variable's own default, unless controlState was
        // nonzero on entry, in which case the stored value is returned. The cast is unchecked, so
        // a stored value of the wrong class fails with ClassCastException only where the caller
        // uses it.
        if (variableInfo.usesDefault()) {
            value = defaultValue;
            if (flag != 0) {
                value = (T) variableInfo.getValue();
            }
        } else {
            value = (T) variableInfo.getValue();
        }

        ApptimizeLog.info(TAG, messages[11] + KeyUtils.describeKey(cacheKey) + messages[17] + value);
        // With controlState 0 on entry and a nonzero counter, controlState becomes 1. Later calls
        // in this class then take the branches guarded by flag != 0.
        if (ApptimizeLog.controlCounter != 0) {
            flag++;
            SessionRuntime.controlState = flag;
        }
        return value;
    }

    public void setValue(String name, Object value) {
        store.setValue(name, value);
    }

    public void setValueFor(UserScope selector, String name, Object value) {
        store.setValueFor(selector, name, value);
    }

    public void setValuesFor(UserScope selector, Map<String, Object> values) {
        store.setValuesFor(selector, values);
    }

    public void clearFor(UserScope selector) {
        store.clearFor(selector);
    }

    public Map<String, Object> getValuesFor(UserScope selector) {
        return store.getValuesFor(selector);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return store.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getUserData() {
        return store.getUserData();
    }

    public String getUserId() {
        return store.getUserId();
    }

    public void setExperimentRunListener(final Apptimize.OnExperimentRunListener listener) {
        store.setExperimentRunListener(listener);
    }

    /**
     * Throws an exception if an unexpected properties are encountered, and trims string properties.
     * @param props The properties to validate and modify.
     */
    public static void validateProperties(Properties props) {
        // Each property must have a String value and a key in validKeys, or PropertyException is
        // thrown. The trimmed value is written back into props itself. When controlState is
        // nonzero, only the first property is checked and trimmed.
        try {
            int flag = SessionRuntime.controlState;
            final Enumeration<?> e = props.propertyNames();
            while (e.hasMoreElements()) {
                final String key = (String) e.nextElement();
                final String rawValue = props.getProperty(key);
                if (rawValue == null || !validKeys.contains(key)) {
                    throw new PropertyException(messages[65] + key);
                }

                // Trim properties
                props.setProperty(key, rawValue.trim());
                if (flag != 0) {
                    break;
                }
            }
        } catch (Throwable t) {
            // sneakyThrow rethrows the same throwable unchanged, so a PropertyException reaches
            // the caller even though no throws clause declares it.
            throw sneakyThrow(t);
        }
    }

    public static String readMappedKey(Properties props) {
        // When props contains the messages[9] name, the messages[8] value is returned
        // untranslated; otherwise the messages[10] value goes through aliasMap.
        if (props.containsKey(messages[9])) {
            return props.getProperty(messages[8]);
        } else {
            return readMapped(props, messages[10], aliasMap);
        }
    }

    public static String readMappedValue(Properties props) {
        // When props contains the messages[3] name, the messages[5] value is returned
        // untranslated; otherwise the messages[4] value goes through typeMap.
        if (props.containsKey(messages[3])) {
            return props.getProperty(messages[5]);
        } else {
            return readMapped(props, messages[4], typeMap);
        }
    }

    public static String readOptionalString(Properties props) {
        if (props.containsKey(messages[23])) {
            return props.getProperty(messages[24]);
        }
        return null;
    }

    /**
     * Returns null when key is absent and the mapped value when the raw value is a map key. Any
     * other raw value, including a null from a non-String entry, throws PropertyException.
     */
    private static String readMapped(Properties props, String key, Map<String, String> map) {
        try {
            if (props.containsKey(key)) {
                String value = props.getProperty(key);
                if (!map.containsKey(value)) {
                    throw new PropertyException(messages[1] + key + messages[0] + value);
                } else {
                    return map.get(value);
                }
            }
            return null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads an optional long property.
     * @param props The properties to read from.
     * @return The value, or null if the property was not found.
     * @throws PropertyException If the value is not a valid long.
     */
    public static Long readLongProperty(Properties props) throws PropertyException {
        // parseLong does not trim, so " 5" or "12.0" throws PropertyException while "-12" gives
        // -12. Running validateProperties first removes surrounding spaces.
        String rawValue = props.getProperty(messages[31]);
        if (rawValue != null) {
            try {
                return Long.parseLong(rawValue);
            } catch (NumberFormatException nfe) {
                throw new PropertyException(messages[32]);
            }
        }
        return null;
    }

    public static Boolean readBooleanOrNull(Properties props) {
        final String value = props.getProperty(messages[7]);
        if (value != null) {
            // Boolean.valueOf yields true only for "true" in any letter case; "yes" or "1" gives
            // false. An absent property gives null rather than false.
            return Boolean.valueOf(value);
        }
        return null;
    }

    public static String readRawString(Properties props) {
        return props.getProperty(messages[6]);
    }

    public static boolean readBoolean(Properties props) {
        final String value = props.getProperty(messages[2]);
        if (value != null) {
            // Unlike readBooleanOrNull, an absent property gives false here.
            return Boolean.valueOf(value);
        }
        return false;
    }

    public void flushCaches() {
        // If the first flush throws, the second cache is not flushed.
        cacheA.getCache().flush();
        cacheB.getCache().flush();
    }

    public Context getContext() {
        return context;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public RuntimeException runTestByName(ApptimizeTest test, String key, String instruction) {
        // The definition is built here instead of read from the store, so any key and instruction
        // pair can run. Because def is non-null, access is recorded and the info line is logged.
        TestDefinition def = new TestDefinition(key, instruction, false, null, null);
        return runTestMethod(test, def, key, store);
    }

    // Strings of any length but one pass through unchanged; a single char has its first char xored.
    private static char[] toCharArray(String str)
    {
        // The loop body runs once: any length but 1 returns at once, and for length 1 the while
        // test is false, so control falls to the xor. The array is a fresh copy, so str is
        // untouched.
        char[] chars = str.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1)
                return chars;
        } while (length == 0);
        chars[0] ^= 0x62;
        return chars;
    }

    // Xors every char with a five-value rolling key.
    private static String decodeChars(char[] chars)
    {
        int i = 0;
        while (i < chars.length) {
            // Position i%5 picks the value: 0→22, 1→26, 2→67, 3→61, 4→98. For example, index 7
            // gives 7%5=2 and is xored with 67.
            chars[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 98 :
                61 : 67 : 26 : 22;
            i++;
        }
        // Interned, so equal results share one String instance.
        return new String(chars).intern();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, and T is inferred as RuntimeException at call sites,
        // so callers need no throws clause. The method never returns normally; its return type
        // only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
