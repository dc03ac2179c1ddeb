/*
 * Keeps, for each microarray, a list of GC correction parameter sets in the persistence store
 * under the array's current aberration result, with the key "Info" followed by the array id.
 * Saving reads the stored list, appends the new set and writes the whole list back. The lookups
 * read the same key and compare entries with equals. It also builds a parameter set from the GC
 * settings of an experimental condition.
 */
package com.telvizo.snp.gcCorrection;

import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.dal.entity.ExperimentalConditionCGH;
import com.telvizo.cgh.dal.entity.IMicroArray;
import com.telvizo.cgh.dal.entity.MicroArrayBase;
import com.telvizo.cgh.dal.entity.MicroArrayWrapper;
import com.telvizo.cgh.dal.persistence.PersistenceManager;
import com.telvizo.cgh.dal.persistence.exception.IncompleteImportException;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.util.CytoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class is dedicated to the needs of GCCorrectionParams including
 * saving and retrieving the GC correction metadata of arrays.
 */
public class GCCorrectionUtil
{
    private static Logger objLogger = Logger.getLogger(GCCorrectionUtil.class.getName());
    /**
     * Key prefix; the full key is this value followed by the array id, and also "SNP#" before the
     * id for wrapper arrays.
     */
    public static String GC_INFO = "Info";
    
    public static void saveGCCorrectionMetadata(IMicroArray objMA, 
            GCCorrectionParams objParams)
    {
        PersistenceManager objPM = PersistenceManager.getReference();
        Map<String, String> mapAtts = new HashMap<String, String>();
        mapAtts.put("IsSmooth", "false");
        
        try
        {
            // A null result means nothing is stored yet, or the read failed. Either way the new
            // set starts a fresh list. No equality check is made, so an equal set is stored again.
            ArrayList<GCCorrectionParams> listParams = getGCCorrectionMetadata(objMA);
            if (listParams == null)
                listParams = new ArrayList<GCCorrectionParams>();
            listParams.add(objParams);
            Object objValue = null;
            
            String strMAId = objMA.getId();
            AberrationResult objResult = (AberrationResult)
                CytoUtil.getCurrentAberrationResultByMicroArray(objMA.getId());
            objPM.setValue("AberrationResult", objResult.getResultId(), 
                    GC_INFO + strMAId,
                    listParams, mapAtts);
            // Wrapper arrays get a second copy under the "SNP#" key. getGCCorrectionMetadata reads
            // only the plain key, so the lookups in this class never see this copy.
            if (objMA instanceof MicroArrayWrapper)
            {
                objPM.setValue("AberrationResult", objResult.getResultId(), 
                        GC_INFO + "SNP#" + strMAId,
                        listParams, mapAtts);
            }
            
            
        }
        catch (CGHException objEx)
        {
            // Failures are logged and swallowed, so callers get no signal that the list was not
            // written.
            objLogger.error(new CGHException(
                    1000, objEx)
                    .toString());
            objEx.printStackTrace();
        }
    }
    
    public static GCCorrectionParams createNewGCCorrectionParams(String strSeriesName)
    {
        GCCorrectionParams objParams = new GCCorrectionParams(strSeriesName);
        return objParams;
    }
    
    /**
     * Linear scan using GCCorrectionParams.equals; returns false when no list is stored or the
     * read failed.
     */
    public static boolean isGCCorrectionApplied(IMicroArray objMA,
            GCCorrectionParams objGCParams)
    {
        ArrayList<GCCorrectionParams> listParams = getGCCorrectionMetadata(objMA);
        if (listParams != null)
        {
            for (GCCorrectionParams objParam : listParams)
            {
                if (objParam.equals(objGCParams))
                    return true;
            }
        }
        return false;
    }
    
    @SuppressWarnings("unchecked")
    public static ArrayList<GCCorrectionParams> 
            getGCCorrectionMetadata(IMicroArray objMA)
    {
        PersistenceManager objPM = PersistenceManager.getReference();
        Map<String, String> mapAtts = new HashMap<String, String>();
        mapAtts.put("IsSmooth", "false");
        
        try
        {
            // The cast means any IMicroArray that is not a MicroArrayBase throws
            // ClassCastException here, and that exception is not caught below.
            String strMAId = ((MicroArrayBase)objMA).getId();
            AberrationResult objResult = (AberrationResult)
                CytoUtil.getCurrentAberrationResultByMicroArray(strMAId);
            Object objValue = objPM.getValue(
                    "AberrationResult",
                    objResult.getResultId(),
                    GC_INFO + objMA.getId(), null);
            // Null means no metadata is stored for this array under the current result.
            if (objValue == null)
                return null;

            return (ArrayList<GCCorrectionParams>)objValue;
            
        }
        catch (CGHException objEx)
        {
            objLogger.error(new CGHException(
                    1000, objEx)
                    .toString());
            objEx.printStackTrace();
        }
        catch (IncompleteImportException objEx)
        {
            objLogger.error(new CGHException(
                    1000, objEx)
                    .toString());
            objEx.printStackTrace();
        }
        
        // Also reached after either caught exception, so a null return does not tell a read
        // failure apart from an absent list.
        return null;
    }

    /**
     * 
     * @param objMA
     * @return GC Correction param with applied GC settings otherwise null
     */
    public static GCCorrectionParams getAppliedGCCorrectionMetadata(IMicroArray objMA) 
    {
        // The probe set is built only from the series name held in the workspace. Equality against
        // stored entries decides which stored set is returned. String.valueOf turns a missing
        // value into the text "null".
        GCCorrectionParams objTestParam = createNewGCCorrectionParams(String.valueOf(WorkSpace.getInstance().get(
                30585)));
        Boolean bGCFilterFlag = (Boolean) WorkSpace.getInstance().get(30584);
        // An unset or false workspace flag disables the lookup before any persistence read is
        // made.
        if (bGCFilterFlag == null || bGCFilterFlag.equals(Boolean.FALSE))
            return null;
        ArrayList<GCCorrectionParams> listParams = getGCCorrectionMetadata(objMA);
        if (listParams != null)
        {
            for (GCCorrectionParams objParam : listParams)
            {
                if (objParam.equals(objTestParam))
                    return objParam;
            }
        }
        return null;
    }


    /**
     * Mutates and returns the passed object rather than a copy. Callers holding params see the
     * changes.
     */
    public static GCCorrectionParams setGCParamsAsPerSettings(GCCorrectionParams params,
            ExperimentalConditionCGH cgh)
    {
        GCCorrectionParams gcParam = params;
        gcParam.setWindowSize(cgh.getGcCorrectionWinSize());
        gcParam.setIntraArrayFlag(cgh.isIntraArrayFlag());
        gcParam.setCentralizationFlag(cgh.isCentralizationFlag());
        gcParam.setCentralBinSize(cgh.getCentralizationBinSize());
        gcParam.setCentralThresh(cgh.getCentralizationThresh());
        
        if(cgh.getFeatureFilterFlag())
        {
            gcParam.setFeatureFilterFlag(true);
            gcParam.setFeatureFilterId(cgh.getFeatureFilterId());
            gcParam.setFeatureFilterCon(cgh.getFeatureFilterCon());
            gcParam.setFeatureFilterIncluded(cgh.isFeatureFilterInclude());
        }
        else
        {
            // With the feature filter off, the filter fields are reset to empty values so that
            // earlier settings do not carry into equality checks or storage.
            gcParam.setFeatureFilterFlag(false);
            gcParam.setFeatureFilterId("");
            gcParam.setFeatureFilterCon(null);
            gcParam.setFeatureFilterIncluded(false);
        }
        if(cgh.getDesFilterFlag())
        {
            gcParam.setDesFilterFlag(true);
            gcParam.setDesFilterId(cgh.getDesFilterId());
            gcParam.setDesFilterCon(cgh.getDesFilterCon());
            gcParam.setDesFilterIncluded(cgh.isDesFilterInclude());
            gcParam.setDesFilterProbeIdList(cgh.getProbeIdListVersions());
        }
        else
        {
            gcParam.setDesFilterFlag(false);
            gcParam.setDesFilterId("");
            gcParam.setDesFilterCon(null);
            gcParam.setDesFilterIncluded(false);
        }
        return gcParam;
    }
    
    
    
    /**
     * 
     * @param cgh 
     * @return GC Correction param with applied GC settings otherwise null
     */
    public static GCCorrectionParams getAppliedGCCorrectionMetadata(ExperimentalConditionCGH cgh) 
    {
        // A blank set is created either way, but it is filled and returned only when the
        // condition's GC correction flag is set. Otherwise the result is null.
        GCCorrectionParams objTestParam = createNewGCCorrectionParams();
        if(cgh.getGcCorrectionFlag())
        {
            return setGCParamsAsPerSettings(objTestParam, cgh);
        }
        return null;
    }

    public static GCCorrectionParams createNewGCCorrectionParams()
    {
        GCCorrectionParams objParams = new GCCorrectionParams();
        return objParams;
    }
    
    
    
}
