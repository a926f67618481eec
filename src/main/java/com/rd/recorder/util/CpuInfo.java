/*
 * Probes the device CPU and caches the results in static fields. readCpuInfo parses /proc/cpuinfo
 * into a key/value table and derives ARM, ARMv7, VFPv3, NEON and Intel flags from specific keys.
 * It then counts the numbered cpu directories under /sys/devices/system/cpu to get the core count.
 * getCoreCount returns 0 until readCpuInfo has run, and a flag whose key is missing keeps its
 * earlier value.
 */
package com.rd.recorder.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class CpuInfo {
    private static int coreCount;
    private static boolean isArm;
    private static boolean hasArmV7;
    private static boolean hasVfpv3;
    private static boolean hasNeon;
    private static boolean isIntelCpu;

    public CpuInfo() {
    }

    public static int getCoreCount() {
        return coreCount;
    }

    public static void readCpuInfo() {
        int count = 1;
        File info = new File("/proc/cpuinfo");
        Hashtable table = new Hashtable();

        try {
            InputStream reader = new FileInputStream(info);
            InputStreamReader bufferedReader = new InputStreamReader(reader);
            BufferedReader reader1 = new BufferedReader(bufferedReader);

            // The inner loop skips lines without a colon. Its break at end of file leaves only
            // that inner loop, so the null check below is what ends the outer one.
            while (true) {
                String tmp;
                do {
                    if ((tmp = reader1.readLine()) == null) {
                        reader.close();
                        break;
                    }
                } while (tmp.split(":").length <= 1);

                if (tmp == null) {
                    break;
                }

                // Keys are trimmed with tabs removed and are case-sensitive, so "Processor" and
                // "processor" are distinct, and a repeated key keeps its last value. The value is
                // the untrimmed text between the first and second colon: "Features\t: neon vfpv3"
                // gives key "Features" and value " neon vfpv3".
                table.put(tmp.split(":")[0].trim().replace("\t", ""), tmp.split(":")[1]);
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        String cpuNum;
        if (table.containsKey("Processor") || table.containsKey("model name")) {
            cpuNum = (String) table.get("Processor");
            if (cpuNum == null) {
                cpuNum = "";
            }

            String archFamily = (String) table.get("model name");
            if (archFamily == null) {
                archFamily = "";
            }

            isArm = cpuNum.indexOf("ARM") >= 0 || cpuNum.indexOf("AA") >= 0 || archFamily.indexOf("ARM") >= 0 || archFamily.indexOf("AA") >= 0;
            if (isArm) {
                int architecture;
                if (table.containsKey("CPU architecture")) {
                    String t = (String) table.get("CPU architecture");

                    try {
                        architecture = Integer.parseInt(t.trim());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        architecture = 0;
                    }

                    // An architecture of 7 or more sets hasArmV7 unless the Processor text
                    // contains "(v6l)". An unparsable value counts as 0 and leaves the flag as it
                    // was.
                    if (architecture >= 7) {
                        hasArmV7 = true;
                        if (cpuNum.indexOf("(v6l)") >= 0) {
                            hasArmV7 = false;
                        }
                    }
                }

                if (table.containsKey("Features")) {
                    String features = (String) table.get("Features");
                    hasVfpv3 = features.indexOf("vfpv3") >= 0;
                    hasNeon = features.indexOf("neon") >= 0;
                }
            }
        }

        if (table.containsKey("flags") || table.containsKey("vendor_id")) {
            cpuNum = (String) table.get("vendor_id");
            // A non-empty vendor_id decides Intel by a case-insensitive "intel" match. Only when
            // vendor_id is empty does "sse" in the flags value decide.
            if (!TextUtils.isEmpty(cpuNum)) {
                isIntelCpu = cpuNum.toLowerCase().indexOf("intel") >= 0;
            } else {
                String flags = (String) table.get("flags");
                if (!TextUtils.isEmpty(flags)) {
                    isIntelCpu = flags.toLowerCase().indexOf("sse") >= 0;
                }
            }
        }

        table.clear();
        File dir = new File("/sys/devices/system/cpu/");
        // Count the cpuN entries to get the number of cores.
        File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, final String name) {
                // Accepts names whose fourth character is a digit (48 to 57 are '0' to '9'), so
                // cpu0 and cpu3 count while cpufreq and cpuidle do not.
                return !name.equals(".") && !name.equals("..") && dir.isDirectory() && name.startsWith("cpu") && name.charAt(3) >= 48 && name.charAt(3) <= 57;
            }
        });
        // With no matches, or a folder that cannot be listed, the count falls back to 1.
        coreCount = files != null && files.length > 0 ? files.length : count;
    }
}
