/*
 * Keeps one shared table of debug values, keyed first by the id written in the SNPID column and
 * then by an integer column code. It carries that table between runs by Java serialization to the
 * file named by the DUMP_DATA_FILE setting. getInstance loads the table on first use or starts an
 * empty one, add records values, and dumpFile writes them as a tab-separated report. flush writes
 * the instance back and drops it, so the next getInstance rereads the file.
 */
package com.telvizo.snp;

import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.snp.misc.SNPConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DebugDump implements Serializable {
    /**
     * Column codes used as inner map keys; dumpFile reads each of them to fill one report column.
     */
    public static int GENOTYPE = 1;
    public static int REF_CORRECTED = 2;
    public static int TCN = 3;
    public static int ASC = 4;
    public static int CHR = 5;
    public static int LR = 6;
    public static int SIGNAL = 7;

    public void dumpFile(String filename) throws IOException {
        String sep = "\t";
        try (FileWriter writer = new FileWriter(filename, StandardCharsets.UTF_8)) {
            writer.write("Chr" + sep + "SNPID" + sep + "TCN" + sep + "ASCN" + sep + "Genotype" + sep + "RefCorrectedLR" + sep + "LR" + sep + "SIGNAL\n");
            ArrayList<String> list = new ArrayList<>();
            // Ids sort as strings, so "rs10" is written before "rs9".
            list.addAll(map.keySet());
            Collections.sort(list);
            String rsid = null;
            for (String s : list) {
                HashMap<Integer, Object> map1 = map.get(s);
                // A code never added for an id prints as null through string concatenation.
                writer.write(map1.get(CHR) + sep + s + sep + map1.get(TCN) + sep + map1.get(ASC) + sep + map1.get(GENOTYPE) + sep + map1.get(REF_CORRECTED) + sep + map1.get(LR) + sep + map1.get(SIGNAL) + "\n");
            }
        }
    }

    private DebugDump() {}


    private static DebugDump instance = null;

    /**
     * Every stored value must be serializable, otherwise flush fails with an IOException that is
     * only printed.
     */
    public HashMap<String, HashMap<Integer, Object>> map = new HashMap<>();

    public static DebugDump getInstance() {
        if (instance == null) {
            String filename = SNPConfig.getProperty("DUMP_DATA_FILE", "C:/Temp/DataDump");

            try (FileInputStream fos = new FileInputStream(CytoUtil.getCanonicalizedFile(null, filename, false));
                 BufferedInputStream fos2 = new BufferedInputStream(fos);
                 CGHUtil.CustomInputStream dos = new CGHUtil.CustomInputStream(fos2)) {
                instance = (DebugDump) dos.readObject();

            }catch(FileNotFoundException e){
                System.out.println(filename + " is not found. Creating new instance of DebugDump.");
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                // Whatever failed above, including a file that held null, the caller gets a fresh
                // empty instance.
                if (instance == null) {
                    instance = new DebugDump();
                }
            }
        }
        return instance;
    }

    /**
     * Creates the inner map on first use of an id; a repeated id and code overwrites the earlier
     * value.
     */
    public void add(String id, int paramName, Object data) {
        HashMap<Integer, Object> map1 = map.get(id);
        if (map1 == null) {
            map1 = new HashMap<>();
            map.put(id, map1);
        }
        map1.put(paramName, data);
    }


    public static void flush() {
        String filename = SNPConfig.getProperty("DUMP_DATA_FILE", "C:/Temp/DataDump");
        try (
                FileOutputStream fos = new FileOutputStream(CytoUtil.getCanonicalizedFile(null, filename, false));
                BufferedOutputStream fos2 = new BufferedOutputStream(fos);
                ObjectOutputStream dos = new ObjectOutputStream(fos2)){
            // Before any getInstance, or after an earlier flush, instance is null and a null
            // reference is written.
            dos.writeObject(instance);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Clearing it makes the next getInstance reread the file just written rather than keep
        // this object.
        instance = null;
    }
}
