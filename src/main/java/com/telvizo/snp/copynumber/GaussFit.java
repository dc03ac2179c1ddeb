package com.telvizo.snp.copynumber;

import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.snp.copynumber.peakfinder.CombinedPeaks;
import com.telvizo.snp.copynumber.peakfinder.FinderUtils;
import com.telvizo.snp.copynumber.peakfinder.PeakFinder;
import com.telvizo.snp.copynumber.peakfinder.Peaks;
import com.telvizo.snp.misc.FitType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <code> GaussFit </code>
 * 
 * GaussFit is a non-linear (mixture of) Gaussian fit.
 * The start of the fit is derived from the given peak candidates (CGH) or from a
 * PeakFinder (SNP).  This ensures that GaussFit does not start from a random point,
 * but from one that is likely to effect fitting of the Gaussians to the data.
 * 
 * In addition, the merging of extraneous peaks allows it to start from an initialization
 * point that's less likely to cause degenerate solutions.
 */
public class GaussFit {
	
	private static Logger objLogger = Logger.getLogger(GaussFit.class.getName());

	/** Max iterations to converge algorithm */
	private int maxIter = 10000;
	
	/** Stepsize for Gaussian parameters */
	private float[] stepsizes = {0.01f, 0.005f, 0.02f};
	
	/**
	 * Constructor for GaussFit, taking in the maximum number of times the algorithm to iterate.
	 * 
	 * @param maxIter maximum iterations for NL Gaussian fit
	 */
	public GaussFit(int maxIter) {
		// The amplitude step here is 0.01, unlike the 0.02 of the field default.
		this.maxIter = maxIter;
		this.stepsizes = new float[] {0.01f, 0.005f, 0.01f};
	}

	/**
	 * Constructor for GaussFit, taking in the maximum number of times the algorithm to iterate,
	 * as well as the float[] of steps for the 3 parameters of the Gaussian.  The parameters
	 * involved are the mean, sigma and amplitude of each Gaussian.
	 * 
	 * @param maxIter maximum iterations for NL Gaussian fit
	 * @param stepsizes vector of size 3 for the mean, sigma and height of the Gaussians
	 */
	
	public GaussFit(int maxIter, float[] stepsizes) {
		this.maxIter = maxIter;		
		// The array is stored by reference, so later changes by the caller affect the fit.
		this.stepsizes = stepsizes;
	}

	/** Noise level of the data to fit, as set by the caller; fit derives the same level itself. */
	private float noise = Float.NaN;

	public void setNoise(float noise) {
		this.noise = noise;
	}

	
	/**
	 * Method to extract CGH peak features to start CGH fitting.  Calls routine to combine 
	 * peaks if there are more peak candidates than requested Gaussians.
	 * 
	 * @param index input float indices of the foreground
	 * @param foreground input foreground array
	 * @param numgaussians requested number of Gaussians
	 * @param centers estimated peak centers
	 * @param step median step between index points
	 * @return GaussParams[] initial Gaussian parameters
	 * @throws Exception 
	 */
	private GaussParams[] getIntialCGH(float[]index, float[]foreground, int numgaussians, List<Float>centers, float step) throws Exception {
		

		int i, j, fgfrom, fgto;
		int numpeaks = centers.size();

		// Sorts the caller's list in place; the caller sees the new order.
		Collections.sort(centers);
		List<Float> sigma = new ArrayList<Float>();
		List<Float> height = new ArrayList<Float>();
		//get intial values for width and height
		for (i=0; i< numpeaks; i++)
		{
			// Placeholder values; both lists are overwritten per peak below.
			sigma.add(centers.get(i));
			height.add(1.0f);
		}
		//get intial values for width and height
		for (i=0;i<numpeaks;i++){
			fgfrom=0;
			fgto=0;

			// Height is the foreground at the first index at or above the centre.
			height.set(i, foreground[(FinderUtils.findIndices(index, centers.get(i), FinderUtils.CompareCondition.GreaterEqualTo)).get(0)]);
			float sigmapoint = (float)centers.get(i);
			// case i == 0 , look to left,for equal path bounds
			if (i == 0){				
				float heightpoint = (float)height.get(i);
				// For the first peak, the left bound is the last point left of the centre whose
				// foreground is below half the peak height. It is 0 if there is no such point.
				List<Integer> indicestemp = FinderUtils.findIndices(foreground, index, 0.5f*heightpoint,FinderUtils.CompareCondition.Lesser, sigmapoint, FinderUtils.CompareCondition.Lesser, FinderUtils.JoinCondition.AND);
				if (indicestemp == null || indicestemp.isEmpty()){
					indicestemp= new ArrayList<Integer>();
					indicestemp.add(0);
				}
				fgfrom = indicestemp.get(indicestemp.size()-1);
			} else{
				float tempsigmapoint = 0.5f*(centers.get(i-1) + centers.get(i));
				// For later peaks, candidates lie between the centre and the midpoint to the
				// previous centre. Without a qualifying point, the bound is the first index above
				// that midpoint.
				List<Integer> temp2 = FinderUtils.findIndices(index, index, sigmapoint, FinderUtils.CompareCondition.Lesser, tempsigmapoint, FinderUtils.CompareCondition.Greater, FinderUtils.JoinCondition.AND);					
				if  (temp2==null || temp2.isEmpty()){
					fgfrom = FinderUtils.findIndices(index, tempsigmapoint,FinderUtils.CompareCondition.Greater).get(0);
				} 
				else
				{
					temp2= FinderUtils.findIndices(foreground, 0.5f*(float)height.get(i), temp2, FinderUtils.CompareCondition.Lesser);	
					if (temp2==null || temp2.isEmpty())					
						fgfrom = FinderUtils.findIndices(index, tempsigmapoint,FinderUtils.CompareCondition.Greater).get(0);
					else	
						fgfrom=  temp2.get(temp2.size()-1);
				}
			}

			if (i == numpeaks - 1) // last one compare to right side
			{
				float heightpoint = (float)height.get(i);
				// For the last peak, the right bound is the first point right of the centre below
				// half height, or the last index if there is none.
				List<Integer> indicestemp = FinderUtils.findIndices(foreground, index, 0.5f*heightpoint,FinderUtils.CompareCondition.Lesser, sigmapoint, FinderUtils.CompareCondition.Greater, FinderUtils.JoinCondition.AND);
				if (indicestemp == null || indicestemp.isEmpty()){
					indicestemp= new ArrayList<Integer>();
					indicestemp.add(index.length-1);
				}
				fgto = indicestemp.get(0);

			} else{

				// The right bound is searched between this centre and the midpoint to the next
				// centre. It falls back to the first index above that midpoint.
				float tempsigmapoint =0.5f*(centers.get(i) + centers.get(i+1));
				List<Integer> temp2 = FinderUtils.findIndices(index, index, sigmapoint, FinderUtils.CompareCondition.Greater, tempsigmapoint, FinderUtils.CompareCondition.Lesser, FinderUtils.JoinCondition.AND);					
				if  (temp2==null || temp2.isEmpty()){
					fgto = FinderUtils.findIndices(index, tempsigmapoint,FinderUtils.CompareCondition.Greater).get(0);
				} 
				else
				{
					float heightpoint = (float)height.get(i);
					temp2= FinderUtils.findIndices(foreground, 0.5f*heightpoint, temp2, FinderUtils.CompareCondition.Lesser);	
					if (temp2==null || temp2.isEmpty())					
						fgto = FinderUtils.findIndices(index, tempsigmapoint,FinderUtils.CompareCondition.Greater).get(0);
					else	
						fgto=  temp2.get(0);
				}
			}
			// Width is the number of points between the left and right bounds; MergePeaks scales
			// it to index units. For example, fgfrom 10 and fgto 33 give 24 points.
			sigma.set(i, (float)(fgto-fgfrom+1));
		}		

		// normalize heights to sum to one
		height = FinderUtils.scalarDivide(height, FinderUtils.sum(height));

		//used for merging of candidates...
		List<Integer> indices = new ArrayList<Integer>();
		for (j=0; j < (centers.size()); j++){
			// Uses exact float equality, so each centre has to be one of the index values.
			indices.add(FinderUtils.findIndices(index,centers.get(j), FinderUtils.CompareCondition.Equal).get(0));	
		}
		Peaks pp = new Peaks(indices, height, centers, sigma);

		CombinedPeaks mergedpeaks = new CombinedPeaks(pp);

		//merge peaks if more peak candidates than gaussians predetermined
		mergedpeaks = MergePeaks(mergedpeaks, index,foreground, numgaussians,step);
		int peakSize = mergedpeaks.numPeaks();
		List<Float> temp3 = mergedpeaks.getBase();
		List<Float> temp1 = mergedpeaks.getHeights();
		List<Float> temp2 = mergedpeaks.getWidth();

		int hintsize = temp1.size();

		int hintwidthsize = temp2.size();

		float[] base = new float[peakSize];
		float[] newheight = new float[peakSize];
		float[] newsigma = new float[peakSize];

		if (hintsize != peakSize || hintwidthsize != peakSize)
		{
			throw new ArrayIndexOutOfBoundsException("unequal sizes of params");
		}
		else
		{
			GaussParams[] params = new GaussParams[peakSize];
			for (j = 0; j < peakSize; j++)
			{
				newheight[j] = temp1.get(j);
				newsigma[j] = temp2.get(j);
				base[j] = temp3.get(j);
				params[j] = new GaussParams(base[j], newsigma[j], newheight[j]);
			}		
			return params;
		}		
	}

	/**
	 * Method to start SNP fitting.  Peaks are found with a PeakFinder and then merged
	 * or added until the requested number of Gaussians is reached.
	 *  
	 * @param index input float indices of the foreground
	 * @param foreground input foreground array
	 * @param numgaussians requested number of Gaussians
	 * @param centers estimated peak centers
	 * @param step median step between index points
	 * @return GaussParams[] initial Gaussian parameters
	 * @throws Exception 
	 */
	private GaussParams[] getIntialSNP(float[]index, float[]foreground, int numgaussians, List<Float> centers,  float step) throws Exception {


		float iqr = FinderUtils.calcIQR(FinderUtils.diff(foreground, 1), 25.0f);
		PeakFinder pf = new PeakFinder(index,foreground, true,iqr,16);
		CombinedPeaks  histotemp = pf.Find(200);

		CombinedPeaks combinedP = histotemp;
		boolean same = false;
		// When the counts are equal the peaks still go through MergePeaks. Its merge loop does not
		// run, so only widths are rescaled and heights normalised.
		if (histotemp.numPeaks() >=numgaussians )
			combinedP = MergePeaks(histotemp, index, foreground, numgaussians, step);
		else if (histotemp.numPeaks() < numgaussians )
			combinedP = AddPeaks(histotemp, index, foreground,numgaussians, step);
		else
		{same = true;}
		int size = FinderUtils.getValueAtIndices(index, combinedP.getIndices()).size();

		List<Float> widthtemp = combinedP.getWidth();
		List<Float> heighttemp = combinedP.getHeights();

		if (widthtemp.size()== size && heighttemp.size()== size){
			GaussParams[] params = new GaussParams[size];

			if (same) {
				// scale widths and normalize heights
				float[] width = new float[size];
				float[] height = new float[size];
				float std2width = step/2.32f;
				for (int i=0; i<size; i++){
					width[i] = (float)widthtemp.get(i)*std2width;
					height[i] = (float)heighttemp.get(i);					
				}
				float scale = FinderUtils.sum(height); //sum
				float[] height2 = null;
				if (size >1) height2 =  FinderUtils.scalarDivide(height, scale);
				else height2 = FinderUtils.scalarDivide(height, 1.0f);
				
				combinedP.setHeights(CGHUtil.floatArrayToArrayList(height2));				
				combinedP.setWidths(CGHUtil.floatArrayToArrayList(width));

			}
			
			for (int i=0; i<size; i++){
				float mean = combinedP.getBase().get(i);
				float sigma = combinedP.getWidth().get(i);
				float coeff = combinedP.getHeights().get(i);
										
				params[i] = new GaussParams(mean, sigma, coeff);	
			}

			return params;		
		}
		else
		{
			throw new ArrayIndexOutOfBoundsException("unequal sizes of params");
		}
	}


	/**
	 * Method to add peaks until number of preset Gaussians reached.
	 * 
	 * The foreground is split into sections at the current peaks; a new peak is placed
	 * at the maximum of the section with the largest sum.
	 * 
	 * @param thesecombinedP new peak base, height and width pairs
	 * @param index input foreground index
	 * @param foreground input foreground
	 * @param numgaussians requested number of Gaussians
	 * @param step averaged step between index points
	 * @return CombinedPeaks
	 * @throws Exception 
	 */
	private CombinedPeaks AddPeaks(CombinedPeaks thesecombinedP, float[] index, float[] foreground, int numgaussians, float step) throws Exception {
		List<Float> width;
		List<Float> height;
		List<Float>localtemp;
		List<Integer>indices;
		List<Float>base;
		int i,j, iter2,fromp, top;
		
		// Width in index points until the final rescale. For example, step 0.05 gives round(8.0) =
		// 8 points, later 8 * 0.05 / 2.32 ≈ 0.172.
		float DEFAULTWIDTH = (float) Math.round(0.4/step);
		
		indices = thesecombinedP.getIndices();
		height =thesecombinedP.getHeights();
		width=thesecombinedP.getWidth();
		base = thesecombinedP.getBase();



		if (indices == null  || indices.size()==0){
			indices = new ArrayList<Integer>();
		}
		// With no peaks from the finder, seed with the first position of the global foreground
		// maximum.
		if (indices.size()<1) {
			//create indices array, starting at the highest part of foreground
			
			float foregroundmax = FinderUtils.max(foreground);
			int temepeak = FinderUtils.findIndices(foreground, foregroundmax,FinderUtils.CompareCondition.Equal).get(0);
			indices = new ArrayList<Integer>();
			indices.add(temepeak);
			base= FinderUtils.getValueAtIndices(index, indices);
			height = new ArrayList<Float>();
			width = new ArrayList<Float>();
			height.add(foregroundmax);
			width.add(DEFAULTWIDTH);	 	


		}

		//begin adding new gaussians until numgaussians reached

		iter2=0;		
		// The iteration cap is needed because a pass can add nothing when its maximum is already a
		// peak. Several tied maxima can be added in one pass, so the count can also exceed
		// numgaussians.
		while (indices.size() < numgaussians && iter2 < numgaussians){
			List<Float> localheights = new ArrayList<Float>();
			for (i=0; i < (indices.size()+1); i++){
				localheights.add(0.0f);
			}
			// Section 0 is the foreground before the first peak, section i lies between list
			// entries i-1 and i, and the last section runs from the last entry to the end.
			fromp = 0;
			localtemp = new ArrayList<Float>();
			for (i=0; i < indices.get(0); i++){
				localtemp.add(foreground[i]);
			}
			localheights.set(0, FinderUtils.sum(localtemp));
			fromp = 1;
			top=indices.size()-1;

			for (i=fromp; i < indices.size(); i++){
				// Abs and min allow for entries that are not in ascending order, since new peaks
				// are appended unsorted.
				float[] tempfg  = new float[Math.abs(indices.get(i)-indices.get(i-1))];
				System.arraycopy(foreground, Math.min(indices.get(i-1), indices.get(i)), tempfg, 0, tempfg.length);
				localheights.set(i, FinderUtils.sum(tempfg));
			}
			localtemp = new ArrayList<Float>();
			List<Float> indicestemp = new ArrayList<Float>();
			for (i=indices.get(top); i < foreground.length; i++){
				localtemp.add(foreground[i]);
				indicestemp.add(index[i]);
			}
			localheights.set(indices.size(),FinderUtils.sum(localtemp));
			float value= FinderUtils.max_Float(localheights);
			List<Integer>indicesbiggestfgsection = FinderUtils.findIndices(localheights, value,FinderUtils.CompareCondition.Equal);			
			// For the leading section, the search stops the first peak's width (in points) short
			// of that peak.
			if (indicesbiggestfgsection.get(0) == 0){
				j = indices.get(0);
				fromp = 0;
				top = (int)(j - width.get(0));

			} else if (indicesbiggestfgsection.get(0)>= indices.size()){
				fromp = indices.get(indicesbiggestfgsection.get(0)-1);
				top = foreground.length - 1;
			} else {
				fromp = Math.min(indicesbiggestfgsection.get(0) -  1, indices.size()-1);
				j = Math.min( indicesbiggestfgsection.get(0), indices.size()-1);
				fromp = indices.get(Math.min(indicesbiggestfgsection.get(0) -  1, indices.size()-1) );
				top = indices.get(Math.min( indicesbiggestfgsection.get(0), indices.size()-1));
			}

			int foresize=0;
			// A negative top, when the first peak is closer to the start than its width, gives an
			// empty range that is skipped below.
			foresize = Math.max(1 + top - fromp, 0);
			// A range that collapses to one point is widened to the span between the first and
			// last list entries.
			if ( fromp == top){
				foresize = Math.abs(indices.get(0) -
						indices.get(indices.size()-1));
				fromp =   Math.min(indices.get(0),
						indices.get(indices.size()-1) );				
			}



			float[] transfer = new float[foresize];
			float[] transfertemp2 = new  float[foresize];
			System.arraycopy(foreground, fromp, transfer, 0, foresize);
			System.arraycopy(index, fromp, transfertemp2, 0, foresize);

			List<Float> transfertemp =  CGHUtil.floatArrayToArrayList(transfer);	
			List<Float> transfertemp3 = CGHUtil.floatArrayToArrayList(transfertemp2);	


			if (transfertemp ==null || transfertemp.size()==0){					
				iter2=iter2+1;
				continue;				
			}			
			float valuetrans = FinderUtils.max_Float(transfertemp);			
			// The maximum is mapped back via its index value to every position in index with that
			// value.
			List<Integer> indices2 = FinderUtils.findIndices(transfertemp, valuetrans, FinderUtils.CompareCondition.Equal); 
			transfertemp = FinderUtils.getValueAtIndices(transfertemp3, indices2);			
			indices2 = new ArrayList<Integer>();	
				
			List<Integer> tempi;
			for (i=0; i<transfertemp.size(); i++){
				tempi = FinderUtils.findIndices(index, transfertemp.get(i), FinderUtils.CompareCondition.Equal);
				indices2.addAll(tempi);
			}	
			//remove redundancies and append to indices					
			for (i=0; i<indices2.size(); i++){
				// Positions already present are skipped, so the list holds no duplicates.
				if (indices.contains(indices2.get(i))){
					continue;
				}
				indices.add(indices2.get(i));
				width.add(DEFAULTWIDTH);
				height.add(foreground[indices2.get(i)]);
				base.add(index[indices2.get(i)]);
			}


			iter2 = iter2 + 1;
		}

		// Widths go from points to index units. Heights are normalised to sum to one unless a
		// single peak remains, which keeps its raw height.
		float scale= step/2.32f;
		float s= FinderUtils.sum(height);
		List<Float> thewidths = FinderUtils.scalarMultiply(width, scale);
		List<Float> theheights= null;
		if (height.size()>1) theheights = FinderUtils.scalarDivide(height, s);
		else theheights = height;
		Peaks peaks = new Peaks(indices,theheights,base, thewidths);
		
		return new CombinedPeaks(peaks);
	}

	/**
	 * Main GaussFit routine, interfacing to the SteepestDescent Class.  The 
	 * steepest descent solutions can be unstable if start params are bad, etc.
	 * Afterward, possibly misestimated Gaussians are evaluated and, if necessary,
	 * re-fitted.
	 * 
	 * @param index foreground index scale/x value
	 * @param foreground input data array
	 * @param numgaussians preset number of Gaussians
	 * @param centers potential peak locations
	 * @param fittype enum, either CGH or SNP
	 * @param fitMean whether the means are fitted as well
	 * @return GaussParams[] array of the found Gaussians
	 * @throws Exception
	 */
	public GaussParams[] fit(float[] index, float[] foreground, int numgaussians,List<Float> centers,
			FitType fittype, boolean fitMean) throws Exception{
		//number of gaussians

		float[] steps = FinderUtils.diff(index,1);

		// Median spacing of index, used to convert point counts to index units.
		float step = FinderUtils.calcMedian(steps);

		GaussParams[] initparams;

		// Every fit type other than SNP, including null, takes the CGH start.
		if (fittype!=FitType.SNP)
			initparams = getIntialCGH(index,foreground, numgaussians, centers,step);
		else
			initparams = getIntialSNP(index,foreground, numgaussians, centers,step);
		
		// Kept as a fallback for when the fit fails the checks below.
		GaussParams[] initsave = SteepestDescent.makeCopy(initparams);

		// ###################  Gaussian fit (steepest descent)
		SteepestDescent fitobj= new SteepestDescent(maxIter, stepsizes);
		fitobj.setfitMean(fitMean);
			
		objLogger.debug("steepest descent ");
		
		GaussParams[] res = fitobj.descent(index, foreground, initparams);
		int convergematrix = fitobj.getConvIter();
		
		float[] thestepsize = fitobj.getSteps();       
		// Refit while the cumulative convergence count stays under 100 and the first step size
		// lies strictly between 0.0001 and 1. The loop stops after at most 51 extra descents.
		int iter2 = 0;
		//refit while convergence is fast and the step size stays within range
		while ( !(convergematrix >=100 || !(thestepsize[0]>0.0001) || (thestepsize[0] >= 1 )))
		{
			thestepsize = FinderUtils.scalarMultiply(thestepsize, 0.1f);
			int temperatureConvolve = fitobj.getConvIter();
			fitobj = new SteepestDescent(maxIter, thestepsize);
			fitobj.setfitMean(fitMean);
			res = fitobj.descent(index, foreground, res);
			// The count accumulates across passes, so a few slow passes also end the loop.
			convergematrix = temperatureConvolve + fitobj.getConvIter();
			if (++iter2 > 50) break;
		}	
		// ###################  Cleanup/ Stats
		// keep only Gaussians whose coefficient is above the noise level of the data
		float noiselevel = FinderUtils.noise(foreground);
		List<GaussParams> paramlist0 = new ArrayList<GaussParams>();
		for (int i = 0; i < res.length;i++){
			if ((res[i].getCoeff()) > noiselevel){
				//valid case
				paramlist0.add( res[i]);
			}
		}
		GaussParams[] params0 = new GaussParams[paramlist0.size()];
		for (int i =0 ; i< params0.length; i++){
			params0[i] = paramlist0.get(i);
		}

		// there has to be a gaussian with a coefficient above 0.1 else the fit failed
		boolean valP = false;
		for (int i = 0; i < params0.length;i++){
			GaussParams p = params0[i];
			if (p.getCoeff()>0.1d) valP =true;
			params0[i] = p;
		}
		// This fallback also discards the noise filtering above.
		if (!valP){
			// reset from intial guess given
			params0 = initsave;
			System.out.println("used hints estimate");
		}
		
		// find neighbouring gaussians that overlap and where one integral is much lower
		List<Integer> overlapping = new ArrayList<Integer>();
		
		//coefficients of neighbouring gaussians
		float[] paramstemp = new float[params0.length-1];
		float[] paramstemp2 = new float[params0.length-1];
		for (int k=1; k < params0.length; k++)
			paramstemp[k-1] = params0[k].getCoeff();
		
		for (int k=0; k < params0.length-1; k++)
			paramstemp2[k] = params0[k].getCoeff();

		for(int k=1; k < params0.length; k++){
			float curmean = params0[k].getMean();
			float cursigma = params0[k].getSigma();
			float curintegral = params0[k].getCoeff();
			float setoffintegral = params0[k].getCoeff();
			float premean = params0[k-1].getMean();
			float presigma = params0[k-1].getSigma();
			float preintegral = params0[k-1].getCoeff();
			float setoffintegralpre = params0[k-1].getCoeff();
			boolean cnd1 = Math.abs(curmean-premean) < 2.0*(cursigma+presigma) && Math.max(curintegral,preintegral) > 5.0*Math.min(setoffintegral,setoffintegralpre);

			boolean cnd2 = Math.abs(curmean-premean) < 3.0*(cursigma+presigma) && Math.max(curintegral,preintegral) > 10.0*Math.min(setoffintegral,setoffintegralpre);
			// Neighbours k-1 and k are flagged when their means lie within 2 combined sigmas and
			// one coefficient exceeds 5 times the other, or within 3 combined sigmas and 10 times.
			// For example, means 1.0 and 1.5 with sigmas 0.1 each give a distance of 0.5. That is
			// not under 0.4 but is under 0.6, so a 10-fold coefficient ratio is needed.
			if ( (Math.abs(curmean-premean) < 2.0*(cursigma+presigma) && Math.max(curintegral,preintegral) > 5.0*Math.min(setoffintegral,setoffintegralpre)) || (Math.abs(curmean-premean) < 3.0*(cursigma+presigma) && Math.max(curintegral,preintegral) > 10.0*Math.min(setoffintegral,setoffintegralpre))){ 
				overlapping.add(k);	
			}

		}				

		// copy of the results for the residual fits
		GaussParams[] params = new GaussParams[params0.length];
		// Only the array is copied; the GaussParams objects are shared with params0.
		System.arraycopy(params0, 0, params, 0, params.length);

		//######## overlaps analysis (residual fit) -- residual fit (start right most/left most and work inward)  
		for (int j=0; j< overlapping.size(); j++){
			int z = overlapping.get(j);
			//just out of bounds, ignore
			if (z > params0.length-1){
				break;
			}
			else{
				GaussParams comp1 = params0[z-1];
				GaussParams comp2 = params0[z];
				//midpoint between the two means
				float meansqdiff = 0.5f*(comp1.getMean() + comp2.getMean());
				
				// Position just before the midpoint of the two means, clamped to the array.
				int i95confidenceinterval = FinderUtils.findIndexFirst(index, meansqdiff,FinderUtils.CompareCondition.GreaterEqualTo); 			
				i95confidenceinterval = i95confidenceinterval-1;			
				i95confidenceinterval = Math.max(0, i95confidenceinterval);
				i95confidenceinterval = Math.min(foreground.length-1, i95confidenceinterval);

				// see more significance on left, calc right
				if (comp1.getCoeff() > comp2.getCoeff()){
					// calc the residuals- both
					//only look at right half of sample
					int startpos = i95confidenceinterval + 1;
					int bins4tail = foreground.length - startpos;

					bins4tail = Math.max(bins4tail, 0);
					float[] foreground_temp = new float[bins4tail];
					float[] index_temp = new float[bins4tail];
					System.arraycopy(foreground, startpos,foreground_temp, 0, foreground_temp.length);
					System.arraycopy(index, startpos,index_temp, 0, foreground_temp.length);					


					// Left components are subtracted one after another. After each one, a residual
					// whose first point is not its maximum still holds a peak, so components z
					// onward are refitted on it.
					for (int m = 0; m < z; m++){
						float thecoeff = params0[m].getCoeff();
						float newmean = params0[m].getMean();
						float sigma = params0[m].getSigma();
						//get gaussian based on intial guess level not original fg
						for (int n=0; n < index_temp.length; n++){
							foreground_temp[n] -= thecoeff * (float) Gaussian.normpdf(index_temp[n],newmean,sigma);
						}
						if (foreground_temp[0] != FinderUtils.max(foreground_temp)){
							//true if a peak
							GaussParams[] initialguess_residual_fit = new GaussParams[params0.length - z];
							for (int n=0; n < initialguess_residual_fit.length;  n++){
								initialguess_residual_fit[n] = new GaussParams(params0[n+z].getMean(), params0[n+z].getSigma(), params0[n+z].getCoeff());
							}
							Steep fitobj_residual= new Steep(maxIter, stepsizes);						
							GaussParams[] paramresults_x = fitobj_residual.descent(index_temp, foreground_temp, initialguess_residual_fit);
							float[] index_check = new float[paramresults_x.length];
							for (int n=0; n < index_check.length; n++)
								index_check[n] = paramresults_x[n].getMean();

							// The refit is accepted only if its first mean lies right of the
							// midpoint.
							if (index_check[0] > meansqdiff){
								for (int n=0; n < paramresults_x.length; n++){
									GaussParams p = paramresults_x[n];
									float coeff_temp = p.getCoeff();
									p.setCoeff(coeff_temp);
									paramresults_x[n] = p;
								}

								//put back residual into results
								//fits right side	
								for (int n=0; n < paramresults_x.length; n++)
									params[n+z] = paramresults_x[n];
							}
						}
					}
				}


				//case #2: significant on right
				if (comp1.getCoeff() < comp2.getCoeff() ){
					int endpos = i95confidenceinterval;
					// A midpoint at position 0 leaves no left part to fit.
					if ( endpos != 0){
						float[] foreground_temp = new float[endpos];
						float[] index_temp = new float[endpos];
						System.arraycopy(foreground,0,foreground_temp,0,endpos);
						System.arraycopy(index,0,index_temp,0,endpos);


						// Mirror of the case above: right components are subtracted, and
						// components before m are refitted on the left part.
						for (int m = z; m < params0.length; m++){											
							float newmean = params0[m].getMean();
							float sigma = params0[m].getSigma();
							float thecoeff = params0[m].getCoeff();
							//get gaussian based on intial guess level not original fg
							for (int n=0; n < index_temp.length; n++){
								foreground_temp[n] -= thecoeff * (float) Gaussian.normpdf(index_temp[n],newmean,sigma);
							}

							if (foreground_temp[index_temp.length-1] != FinderUtils.max(foreground_temp)){
								//get fit
								GaussParams[] intial_guess = new GaussParams[m];
								for (int n=0; n < intial_guess.length; n++){
									intial_guess[n] = params0[n];
								}
								Steep fit_object= new Steep(maxIter, stepsizes);						
								GaussParams[] paramresults_x = fit_object.descent(index_temp, foreground_temp, intial_guess);										
								float[] index_check = new float[paramresults_x.length];
								for (int n=0; n < index_check.length; n++)
									index_check[n] = paramresults_x[n].getMean();

								// Accepted only if the last refitted mean lies left of the
								// midpoint.
								if (index_check[index_check.length-1] < meansqdiff){
									//put back residual into results
									//fits left side
									for (int n=0; n < paramresults_x.length; n++)
										params[n] = paramresults_x[n];									
								}
							}

						}	
					}
				}
			}
		}
		
		//############## final checks: no NaN/infinite values, sigma != 0 and coeff >= 0.0001
		boolean valid = true;
		// A single invalid Gaussian makes the whole result fall back to the initial guess.
		for (int k=0; k< params.length; k++){
			if (!CheckParams(params[k])){
				valid = false;
				continue;
			}
			float sigma = params[k].getSigma();				
			if (sigma != 0)	{
				float sig_a = sigma;					
				float amp_a = params[k].getCoeff();
				params[k].setCoeff(amp_a);
				params[k].setSigma(sig_a);				
			}
			
		}
		if (!valid)  params = initsave;
		return params;

	}

	/**
	 * Method to check NaN and infinite values
	 * @param p a Gaussian params object
	 * @return true if sigma/amplitude ensure validity
	 * @throws Exception
	 */
	private boolean CheckParams(GaussParams p) throws Exception{
		try{
			float mean = p.getMean();
			float sigma = p.getSigma();
			float amplitude = p.getCoeff();

			// A Gaussian is rejected for NaN or infinite values, zero sigma, or an amplitude below
			// 0.0001.
			if (Float.isNaN(mean)|| Float.isNaN(sigma)|| Float.isNaN(amplitude) || Float.isInfinite(mean)|| Float.isInfinite(sigma)|| Float.isInfinite(amplitude) || sigma==0  ||  amplitude < 0.0001f){
				return false;
			}
			return true;
		}catch (Exception e){
			// Any failure, such as a null p, is rethrown without the original cause.
			throw new Exception("invalid parameter");

		}
	}

	/**
	 * Method to combine peaks until the number of preset Gaussians reached.
	 * 
	 * The merging of peaks involves looking at the minimum between neighbouring peaks. If
	 * the minimum is higher than 1/2 the larger amplitude and the distance between the peaks
	 * is less than the width of the left peak, the smaller peak is dropped and the larger one
	 * is moved to the midpoint.  If there are still too many peaks, the highest are kept.
	 * 
	 * @param thesepeaks new peak base, height and width pairs
	 * @param index input foreground index
	 * @param foreground input foreground
	 * @param numgaussians requested number of Gaussians
	 * @param step averaged step between index points
	 * @return CombinedPeaks
	 * @throws Exception 
	 */
	private CombinedPeaks MergePeaks(CombinedPeaks thesepeaks, float[] index, float[] foreground, int numgaussians,final float step) throws Exception {
		
		List<Integer> indices = thesepeaks.getIndices();
		
		List<Float> height = thesepeaks.getHeights();
		List<Float> width = thesepeaks.getWidth();
		List<Float> base = thesepeaks.getBase();			


		int j, lastwinner, iter;
		List<Float> height2;

		//merge based on size
		iter = 0;
		// At most 10 merge passes; setting iter to 11 ends the loop early.
		while(indices.size() > numgaussians && iter <10){			
			iter = iter + 1;
			List<Integer> indices2 = new ArrayList<Integer>();
			List<Integer> rejects = new ArrayList<Integer>();

			for (j = 0; j<indices.size()-1; j++){
				// Indices must be ascending, or the gap is negative and the array allocation
				// fails.
				int gap = indices.get(j+1) - indices.get(j);
				float[] tempfg  = new float[gap];
				System.arraycopy(foreground, indices.get(j), tempfg, 0, tempfg.length);				
				float minval = FinderUtils.min(tempfg);				
				// The valley minimum is taken relative to the taller peak. For example, heights 10
				// and 8 with a minimum of 6 give 0.6, which merges if the gap is below the left
				// width.
				float curminratio = minval/Math.max((float)height.get(j),(float)height.get(j+1));
				//merge if overlap is too great
				if (curminratio > 0.5 && gap <  width.get(j)){

					if ((float)height.get(j) > (float)height.get(j+1)){
						//mark j+1 for rejection and adjust mean
						float base_temp = 0.5f*(indices.get(j) + indices.get(j+1));
						rejects.add(j+1);
						// The survivor moves to the floor of the midpoint, and its width becomes
						// the floor of the mean width plus the gap. For example, positions 40 and
						// 46 with widths 8 and 10 give position 43 and width 9 + 6 = 15.
						indices.set(j,(int)Math.floor(base_temp));
						float width_temp = 0.5f*(width.get(j)+width.get(j+1));
						width.set(j,(float)Math.floor(width_temp) + (float)gap);
					} else {
						//mark j for rejection and adjust mean
						float base_temp = 0.5f*(indices.get(j) + indices.get(j+1));
						rejects.add(j);
						indices.set(j+1,(int)Math.floor(base_temp));
						float width_temp = 0.5f*((float)width.get(j) + width.get(j+1));
						width.set(j+1, (float)Math.floor(width_temp) + (float)gap);
					}
				}

			}

			if (rejects.isEmpty())  iter = 11;
			else{

				// A survivor of one merge can be compared and merged again later in the same pass.
				for (j = 0; j < indices.size(); j++)
					if (!rejects.contains(j)) indices2.add(j);
				indices2 = FinderUtils.unique(indices2);

				lastwinner = indices2.size();	
				if (lastwinner > 0) {
					
					indices = FinderUtils.getValueAtIndices(indices, indices2);
					height = FinderUtils.getValueAtIndices(height, indices2);
					base  = FinderUtils.getValueAtIndices(base, indices2);
					width = FinderUtils.getValueAtIndices(width, indices2);
				}
				else{
					iter = 11;
				}
			}
		}


		if (indices.size() > numgaussians){
			//if all fails simply keep biggest
			float[] heights = new float[height.size()];
			for (int z =0; z< height.size(); z++){
				// Heights are negated so an ascending index sort lists the tallest first. Kept
				// peaks come out ordered by height, not position.
				heights[z] = -height.get(z);
			}	
			height2 = CGHUtil.floatArrayToArrayList(heights);
			List<Integer> temp1 = FinderUtils.sortIndices(height2);			
			temp1 = FinderUtils.unique(temp1.subList(0,numgaussians));
			if (temp1.size()>0){
				indices = FinderUtils.getValueAtIndices(indices,temp1);
				height = FinderUtils.getValueAtIndices(height,temp1);
				base  = FinderUtils.getValueAtIndices(base,temp1);
				width = FinderUtils.getValueAtIndices(width,temp1);
			}
		}
		// Same width rescale and height normalisation as in AddPeaks; dividing by 1 leaves a
		// single height unchanged.
		float scale= step/2.32f;
		float s= FinderUtils.sum(height);
		List<Float> thewidths = FinderUtils.scalarMultiply(width, scale);
		List<Float> theheights = null;
		if (height.size()>1) theheights = FinderUtils.scalarDivide(height, s);
		else theheights = FinderUtils.scalarDivide(height, 1.0f);
		Peaks peaks = new Peaks(indices,theheights,base, thewidths);
		
		return new CombinedPeaks(peaks);
	}
}
