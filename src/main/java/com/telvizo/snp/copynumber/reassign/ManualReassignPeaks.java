/*
 * Holds an editable set of peaks as parallel lists, where one position across all of them
 * describes one peak: base, CN, index, height, width, Gaussian parameters, type, and the fixed and
 * user-added flags, plus a fit slope and intercept. copyPeaks seeds the base, index, height, width
 * and CN lists from a CombinedPeaks and rebuilds the type and added flags. addPeak and deletePeak
 * then append or remove one position in every list so they stay aligned. getPeaks and
 * getSortedPeaks pass the lists into a new Peaks object; getSortedPeaks first reorders them in
 * place with SortPeaksByCN. Getters and setters share the list references, so outside edits to a
 * returned list change this object too.
 */
package com.telvizo.snp.copynumber.reassign;

import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.snp.copynumber.GaussParams;
import com.telvizo.snp.copynumber.peakfinder.CombinedPeaks;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.copynumber.peakfinder.Peaks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 *  This class can be use to finally make changes to peaks. 
 *
 */
class ManualReassignPeaks implements Serializable {

    private static final long serialVersionUID = 1763076538756526444L;
    
    /**
     * Peak kind per position: copyPeaks stores 1 for peaks the CombinedPeaks reports as in flux
     * and 0 otherwise, and addPeak always stores 0.
     */
    private List<Integer> type = null;
    private List<Float> base = null;
    private List<Integer> indices = null;
    private List<Float> heights = null;
    private List<Float> widths = null;
    private List<Float> CN = null;
    private List<GaussParams> gaussParams = null;
    /**
     * Stays -1 until copyPeaks or setSlope replaces it with the source's best slope.
     */
    private float slope = -1;
    private float intercept = 0;
    /**
     * True for peaks added through addPeak; setFixed resets every entry to false.
     */
    private List<Boolean> fixedPeakList = null;
    
    // Flag for user added peaks (i.e. no call was done in the base).
    List<Boolean> addedPeakIndex = new ArrayList<Boolean>();
    /**
     * Latched to true by deletePeak and never cleared in this class.
     */
    boolean isDeletedCN2Peak = false;

    public List<Float> getBase() {
        return base;
    }

    public void setBase(List<Float> base) {
        this.base = base;
    }

    public List<Integer> getIndices() {
        return indices;
    }

    public void setIndices(List<Integer> indices) {
        this.indices = indices;
    }

    public List<Float> getHeights() {
        return heights;
    }

    public void setHeights(List<Float> heights) {
        this.heights = heights;
    }
    
    public List<Float> getWidths() {
        return widths;
    }

    public void setWidths(List<Float> widths) {
        this.widths = widths;
    }
    
    public List<Float> getCN() {
        return CN;
    }

    public void setCN(List<Float> cn) {
        CN = cn;
    }   
    
    public List<GaussParams> getGaussParams() {
        return gaussParams;
    }

    public void setGaussParams(List<GaussParams> gaussParams) {
        this.gaussParams = gaussParams;
    } 
    
    public float getSlope() {
        return slope;
    }

    public void setSlope(float slope) {
        this.slope = slope;
    }
    
    public float getIntercept() {
        return intercept;
    }

    public void setIntercept(float intercept) {
        this.intercept = intercept;
    }
    
    /**
     * Builds one false entry per CN value, replacing any earlier flags. CN must already be set, or
     * CN.size() throws.
     */
    public void setFixed() {
        fixedPeakList = new ArrayList<Boolean>();
        for (int i = 0; i < CN.size(); i++) {
            fixedPeakList.add(false);
        }
    }
    
    public List<Boolean> getFixed() {
        return fixedPeakList;
    }
    
    /**
     * Appends the peak to every list, creating each list on first use, so an empty object can be
     * filled without copyPeaks.
     */
    public void addPeak(float base, float cn, 
            float height, float width, GaussParams gaussParams, int indice) {
        // CN
        if (CN == null) {
            CN = new ArrayList<Float>();
        } 
        CN.add(cn);
        
        // base
        if (this.base == null) {
            this.base = new ArrayList<Float>();
        }
        this.base.add(base);
        
        // heights
        if (heights == null) {
            heights = new ArrayList<Float>();
        }
        heights.add(height);
        
        // widths
        if (widths == null) {
            widths = new ArrayList<Float>();
        }
        widths.add(width);
        
        // type: default it is fixed peak
        if (type == null) {
            type = new ArrayList<Integer>();
        }
        type.add(0);
        
        // gaussParams
        if (this.gaussParams == null) {
            this.gaussParams = new ArrayList<GaussParams>();
        }
        this.gaussParams.add(gaussParams);
        
        if (fixedPeakList == null) {
            fixedPeakList = new ArrayList<Boolean>();
        }
        fixedPeakList.add(true);
        
        // indices
        if (indices == null) {
            indices = new ArrayList<Integer>();
        }
        // Makes the stored index unique by counting upward past taken values. For example, with
        // indices [4, 5] a requested 4 becomes 6. SortPeaksByBase relies on this uniqueness to
        // detect peaks it has already placed.
        while (true) {
            if (indices.indexOf(indice) != -1) {
                indice++;
            } else {
                break;
            }
        }
        indices.add(indice); 
        addedPeakIndex.add(true);
    }
    
    /**
     * index must be valid in addedPeakIndex and in every other list, because each removal assumes
     * all lists have the same length.
     */
    public void deletePeak(int index) {
        // Check whether we delete the CN 2 peak (base 0) that wasn't added by the user.
        Boolean peakAdded = addedPeakIndex.get(index);
        // The Float base is unboxed and compared numerically with 0. Only peaks that came from
        // copyPeaks, whose added flag is false, can set the flag.
        if (Boolean.FALSE.equals(peakAdded) && base.get(index) == 0) {
            isDeletedCN2Peak = true;
        }
        
        // remove(int) removes by position, not by value, because index is a primitive int.
        CN.remove(index);
        base.remove(index);
        heights.remove(index);
        widths.remove(index);
        type.remove(index);
        gaussParams.remove(index);
        fixedPeakList.remove(index);
        indices.remove(index);
        addedPeakIndex.remove(index);
    }
    
    /**
     * A list that is null in the source leaves the current list unchanged. CN must end up
     * non-null, because the type loop below reads CN.size().
     */
    public void copyPeaks(CombinedPeaks ps) {

        // base
        List<Float> bases = ps.getBase();
        if (bases != null) {
            // The lists are taken through CGHUtil.deepCopy, so they are not the source's list
            // objects.
            base = (List<Float>) CGHUtil.deepCopy(bases);
        }
        
        // indices
        List<Integer> indice = ps.getIndices();
        if (indice != null) {
            indices = (List<Integer>) CGHUtil.deepCopy(indice);
        }
        
        // heights
        List<Float> h = ps.getHeights();
        if (h != null) {
            heights = (List<Float>) CGHUtil.deepCopy(h);
        }
        
        // widths
        List<Float> w = ps.getWidth();
        if (w != null) {
            widths = (List<Float>) CGHUtil.deepCopy(w);
        }
        
        // CN
        List<Float> cn = ps.getCN();
        if (cn != null) {
            CN = (List<Float>) CGHUtil.deepCopy(cn);
        }
        
        // Every copied peak is marked as not added by the user, which lets deletePeak flag a
        // removed base-0 peak.
        addedPeakIndex.clear();
        
        // type
        type = new ArrayList<Integer>();
        // Types are rebuilt from scratch, and there is one entry per CN value.
        for (int i = 0; i < CN.size(); i++) {
            if (ps.isInFlux(i)) {
                type.add(1);
            } else {
                type.add(0);
            }
            addedPeakIndex.add(false);
        }
        
        // slope
        slope = ps.getBestSlope();
        
        // intercept
        intercept = ps.getIntercept();
    }
    /*
     * return a peaks object
     */
    public Peaks getPeaks() {
        // The object's own lists are passed in directly, without copying.
        Peaks peaks = new Peaks(indices, heights, base, widths);
        peaks.setCN(CN);
        peaks.setBestSlope(slope);
        peaks.setIntercept(intercept);

        return peaks;
    }
    
    /*
     * return a peaks object,ordered by CN
     */
    public Peaks getSortedPeaks() {
        // Sort all fields by CN.
        SortPeaksByCN();
        
        // At this point SortPeaksByCN has already reordered this object's lists, so later getPeaks
        // calls return the same order.
        Peaks peaks = new Peaks(indices, heights, base, widths);
        peaks.setCN(CN);
        peaks.setBestSlope(slope);
        peaks.setIntercept(intercept);

        return peaks;
    }
    
    
    public int length() {
        return CN.size();
    }  
    
    /**
     * Sort the input peaks by base. There are some scenarios that peaks will have to update records
     * together while retaining the structure. This method befits those scenarios.
     */
    public void SortPeaksByBase() {
        // Fresh lists are filled in base order and swapped in at the end, so the current lists
        // stay readable while the order is built.
        List<Integer> newTypes = new ArrayList<Integer>();
        List<Float> newCN = new ArrayList<Float>();
        List<Integer> newIndices = new ArrayList<Integer>();
        List<Float> newHeights = new ArrayList<Float>();
        List<Float> sortedBases = new ArrayList<Float>();
        List<Float> newWidths = new ArrayList<Float>();
        List<Float> newBases = new ArrayList<Float>();
        List<GaussParams> newGParams = new ArrayList<GaussParams>();
        List<Boolean> newAddedPeakIndex = new ArrayList<Boolean>();
        List<Boolean> newFixedPeakList = new ArrayList<Boolean>();
        
        // Copy values to avoid resorting the peaks.
        int ip;
        for (ip = 0; ip < base.size(); ip++) {
            sortedBases.add(base.get(ip));
        }
        // The Gaussian means are captured in their current order and also as a sorted copy. The
        // repeat-handling branch below pairs the ip-th sorted base with the ip-th smallest mean.
        float[] Xs = new float[gaussParams.size()];
        for (ip = 0; ip < gaussParams.size(); ip++) {
            Xs[ip] = gaussParams.get(ip).getMean();
        }
        float[] copyXs = new float[Xs.length];
        System.arraycopy(Xs, 0, copyXs, 0, copyXs.length);

        Collections.sort(sortedBases);
        Arrays.sort(copyXs);
        
        // Each sorted base looks up every position that has that base and places the whole group
        // at once. As an example, take bases [0.3, -0.2, 0.3] with indices [10, 20, 30]. The
        // sorted bases are [-0.2, 0.3, 0.3], and the result order is 20, 10, 30.
        for (ip = 0; ip < sortedBases.size(); ip++) {
            List<Integer> vecInds = FinderUtils.findIndices(base, sortedBases.get(ip), 
                    FinderUtils.CompareCondition.Equal);
            // Then insert all peak values that have the same base and aren't already in the list.
            int vecInd = vecInds.get(0);
            
            // If the index vector was already processed continue;
            if (newIndices.contains(indices.get(vecInd))) {
                // A later repeat of an already grouped base is skipped here. This is detected
                // because the group's first index is already placed.
                continue;
            }
            newTypes.add(type.get(vecInd));
            newAddedPeakIndex.add(addedPeakIndex.get(vecInd));
            if (fixedPeakList != null) {
                newFixedPeakList.add(fixedPeakList.get(vecInd));
            }
            newIndices.add(indices.get(vecInd));
            newHeights.add(heights.get(vecInd));
            newCN.add(CN.get(vecInd));
            // A Gaussian parameter is carried over only for type-0 peaks, so newGParams can end up
            // shorter than the other lists.
            if (vecInd < gaussParams.size() && type.get(vecInd) == 0) {
                newGParams.add(gaussParams.get(vecInd));
            }
            newWidths.add(widths.get(vecInd));
            newBases.add(base.get(vecInd));
            
            //Add repeated vector elements.
            for (int i = 1; i < vecInds.size(); i++) {
                // The group's first position was handled above, so only the other positions with
                // the same base are appended.
                int vi = vecInds.get(i);
                if (vi == vecInd) {
                    continue;
                }
                newIndices.add(indices.get(vi));
                newHeights.add(heights.get(vi));
                if (!CN.isEmpty()) {
                    newCN.add(CN.get(vi));
                }
                newWidths.add(widths.get(vi));
                newBases.add(base.get(vi));
                newTypes.add(type.get(vi));
                newAddedPeakIndex.add(addedPeakIndex.get(vi));
                if (fixedPeakList != null) {
                    newFixedPeakList.add(fixedPeakList.get(vi));
                }
                // For a repeated base, the Gaussian whose mean equals the ip-th smallest mean is
                // chosen. It is added only if it is not already in the new list.
                if (ip < gaussParams.size()) {
                    List<Integer> gaussIds = FinderUtils.findIndices(Xs, copyXs[ip], 
                            FinderUtils.CompareCondition.Equal);
                    if (gaussIds != null && !gaussIds.isEmpty()) {
                        if (!newGParams.contains(gaussParams.get(gaussIds.get(0)))) {
                            newGParams.add(gaussParams.get(gaussIds.get(0)));
                        }
                    }
                }
            }
        }
        // All lists are replaced together, so positions line up again in base order.
        setIndices(newIndices);
        setHeights(newHeights);
        setBase(newBases);
        setWidths(newWidths);
        type = newTypes;
        addedPeakIndex = newAddedPeakIndex;
        if (fixedPeakList != null) {
            fixedPeakList = newFixedPeakList;
        }
        setCN(newCN);
        setGaussParams(newGParams);        
    }
    
    /**
     * Sort the input peaks by CN. There are some scenarios that peaks will have to update records
     * together while retaining the structure. This method befits those scenarios.
     */
    public void SortPeaksByCN() {
        // Unlike SortPeaksByBase, this method reads gaussParams and fixedPeakList at every
        // position without null checks. Both must match CN in length.
        List<Integer> newTypes = new ArrayList<Integer>();
        List<Float> sortedCNs = new ArrayList<Float>();
        List<Integer> newIndices = new ArrayList<Integer>();
        List<Float> newHeights = new ArrayList<Float>();
        List<Float> newBases = new ArrayList<Float>();
        List<Float> newWidths = new ArrayList<Float>();
        List<GaussParams> newGParams = new ArrayList<GaussParams>();
        List<Boolean> newAddedPeakIndex = new ArrayList<Boolean>();
        List<Boolean> newFixedPeakList = new ArrayList<Boolean>();
        List<Float> sortedCN = new ArrayList<Float>();
        
        // Copy values to avoid resorting the peaks.
        int ip;
        for (ip = 0; ip < CN.size(); ip++) {
            sortedCNs.add(CN.get(ip));
        }
        Collections.sort(sortedCNs);

        // The sorted CN values are walked, and each distinct value is handled once. The sortedCN
        // list records the values already done, using Float.equals.
        for (ip = 0; ip < sortedCNs.size(); ip++) {
            Float peakCNs = sortedCNs.get(ip);
            // Skip repeated peaks entries.
            if (sortedCN.contains(peakCNs)) {
                continue;
            }
            sortedCN.add(peakCNs);
            //find the peaks that have the same CN
            List<Integer> vecInds = FinderUtils.findIndices(CN, peakCNs, 
                    FinderUtils.CompareCondition.Equal);
            
            // Then insert all peak values that have the same CN and aren't already in the list.
            for (int i = 0; i < vecInds.size(); i++) {
                // Peaks with equal CN keep their original relative order. For example, CN [3, 2,
                // 3] gives the position order 1, 0, 2.
                int vi = vecInds.get(i);
                newTypes.add(type.get(vi));
                newIndices.add(indices.get(vi));
                newHeights.add(heights.get(vi));
                newBases.add(base.get(vi));
                newGParams.add(gaussParams.get(vi));
                newAddedPeakIndex.add(addedPeakIndex.get(vi));
                newWidths.add(widths.get(vi));
                newFixedPeakList.add(fixedPeakList.get(vi));
            }
        }

        setIndices(newIndices);
        setHeights(newHeights);
        setBase(newBases);
        setWidths(newWidths);
        // The sorted copy can stand in for the regrouped CN values, because each group holds equal
        // values in ascending order.
        setCN(sortedCNs);
        setGaussParams(newGParams);   
        type = newTypes;
        addedPeakIndex = newAddedPeakIndex;
        fixedPeakList = newFixedPeakList;
    }
}
