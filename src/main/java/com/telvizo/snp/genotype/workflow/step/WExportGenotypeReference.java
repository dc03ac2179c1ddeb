/*
 * Exports one tab-separated genotype reference text file for each design in a workspace map of
 * design id to sample to array ids, using the current record list. doJob drives the export. For
 * each design it picks a GenotypeReference from the samples' records and groups records per
 * sample. writeHeaderInfo then opens the output streams held in fields and writes the sample
 * section. doJob writes one row per probe with each sample's consensus genotype and doubly-cut
 * flag, then closes the streams, so writeHeaderInfo must run before any body write. The records
 * field, set in doJob, is also read by getProbableGenotypeReference.
 */
package com.telvizo.snp.genotype.workflow.step;

import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.application.worker.Worker;
import com.telvizo.cgh.dal.entity.Design;
import com.telvizo.cgh.dal.entity.DesignWrapper;
import com.telvizo.cgh.dal.entity.GenotypeReference;
import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.dal.entity.SNPDesign;
import com.telvizo.cgh.exception.CGHException;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.cgh.util.CytoUtil;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.genotype.ConsensusFinder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

public class WExportGenotypeReference extends Worker
{
	private static Logger objLogger = Logger.getLogger(WExportGenotypeReference.class.getName());
	/**
	 * Output chain shared across methods: writeHeaderInfo opens all three for the current design's
	 * file, and doJob writes through dos and closes them after the design or on failure.
	 */
	private FileOutputStream fos = null;
	private BufferedOutputStream bos = null;
	private DataOutputStream dos = null;
	/**
	 * Fallback cell values: "1" as the doubly-cut flag, "NN" for a missing genotype, and "N" for
	 * an allele absent from the reference.
	 */
	private static String DEFAULT_DOUBLY_CUT_VALUE = "1";
	private static String DEFAULT_GENOTYPE_VALUE = "NN";
	private static String DEFAULT_CUT_UNCUT_ALLELE_VALUE = "N";
	private final String DATE_FORMAT_NEW = "ddMMMyyyy_hhmmssa";
	/**
	 * Assigned in doJob before getProbableGenotypeReference runs, which scans it for records
	 * matching each array id.
	 */
	private List<Record> records = null;

	public WExportGenotypeReference()
	{
		super();
	}

	/**
	 * Returns true only when every design in the map is exported without an exception. Returns
	 * false when either workspace entry is missing or any step throws.
	 */
	public boolean doJob()
	{
		objLogger.debug(CGHUtil.getDebugMsg(1130, "doJob..."));
		WorkSpace workSpace = WorkSpace.getInstance();
		Object objExperiment = workSpace.get(CytoWorkspaceKeys.CURRENT_RECORD_LIST);
		if (objExperiment != null)
		{
			records = (List<Record>) objExperiment;

			Object objGenotypeMap = workSpace.get(31714);
			if (objGenotypeMap != null)
			{
				// Output directory, created with any missing parents before files are written into
				// it.
				String export_filePath = (String) workSpace.get(31713);

				File file = new File(export_filePath);
				if (!file.exists())
				{
					boolean res = file.mkdirs();
					objLogger.debug("File " + file.getName() + " created in doJob() API? = " + res);
				}
				Calendar cal = Calendar.getInstance(Locale.ENGLISH);
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NEW, Locale.ENGLISH);
				// One timestamp for the whole run, so all per-design files share it. The pattern
				// gives a two-digit day, English month abbreviation, four-digit year, then 12-hour
				// time and an AM/PM marker.
				String timeStamp_new = sdf.format(cal.getTime());

				String filePath = "";
				LinkedHashMap<String, HashMap<String, ArrayList<String>>> genotypeMap = (LinkedHashMap<String, HashMap<String, ArrayList<String>>>) objGenotypeMap;

				try
				{
					for (Map.Entry<String, HashMap<String, ArrayList<String>>> pairs : genotypeMap.entrySet())
					{
						String designId = pairs.getKey();
						objLogger.debug("Generating genotype fo design : " + designId);

						// File name is GenotypeReference_<timestamp>_<designId>.txt inside the
						// export directory.
						filePath = export_filePath + System.getProperty("file.separator") + "GenotypeReference" + "_" + timeStamp_new + "_"
								+ designId + ".txt";

						Design design = workSpace.getDesigns().getDesignById(designId);
						// Designs that are not DesignWrapper instances are skipped with no file
						// and no error.
						if (design instanceof DesignWrapper)
						{
							HashMap<String, ArrayList<String>> sample_Arrays = pairs.getValue(); // hashmap of refids and arrayids
																																		// for this design.
							Set<String> sampleCollectionSet = sample_Arrays.keySet();

							GenotypeReference reference = getProbableGenotypeReference(sample_Arrays);
							if (reference != null)
							{
								ArrayList<String> snpIdArray = (ArrayList<String>) reference.getData("SNP_ID");
								ArrayList<String> cuttedSnpAlleleArray = (ArrayList<String>) reference.getData("CUT_ALLELE");
								ArrayList<String> uncuttedSnpAlleleArray = (ArrayList<String>) reference.getData("UNCUT_ALLELE");
								String ascnAlgo = (String) workSpace.get(31717);
								// Parsed here, so a missing or non-numeric threshold throws. The
								// outer catch then ends the whole export with false.
								float ascnThreshold = Float.parseFloat((String) workSpace.get(31716));
								HashMap<String, List<Record>> sampleAndRefId_SNPResultMap = getProbableSNPResult(sample_Arrays, records);
								writeHeaderInfo(filePath, design, sampleAndRefId_SNPResultMap);
								dos.writeBytes("#" + "REFERENCE GENOTYPES\n");
								dos.writeBytes("PROBE_ID" + "\t" + "SPECIES" + "\t" + "SNP_ID" + "\t" + "CUT_ALLELE" + "\t" + "UNCUT_ALLELE"
										+ "\t");
								// Writes a GENOTYPE and an IS_DOUBLY_CUT column per sample. Only
								// the last sample's second column ends the line, so with no
								// samples the header line gets no newline.
								int index = 0;
								for (String sample : sampleCollectionSet)
								{
									dos.writeBytes(sample + "|" + "GENOTYPE" + "\t");
									if (index != sampleCollectionSet.size() - 1)
										dos.writeBytes(sample + "|" + "IS_DOUBLY_CUT" + "\t");
									else
										dos.writeBytes(sample + "|" + "IS_DOUBLY_CUT" + "\n");
									index++;
								}
								String snpDesign_Species = CGHUtil.getSpeciesInfo(design.getGenomeBuild());
								SNPDesign snpDesign = ((DesignWrapper) design).getSnpDesign();
								ArrayList<String> chr_names = CGHUtil.stringArrayToArrayList(snpDesign.getChrNames());
								// for each chromosome of the design
								for (String chrName : chr_names)
								{
									objLogger.debug("Write chromosome chr:" + chrName + " of design :" + designId);
									ArrayList<String> geneName = (ArrayList<String>) snpDesign.getDesignData("GeneName", chrName, true);
									ArrayList<String> snpNames = new ArrayList<String>();
									if (geneName != null)
									{
										ArrayList<String> geneNameList = geneName;
										// Groups probe positions by SNP name in first-seen order.
										// For example, GeneName [rs1, rs2, rs1] yields rs1→[0,2]
										// and rs2→[1], so snpNames is [rs1, rs2].
										LinkedHashMap<String, ArrayList<Integer>> snpNameToGeneNamePosition = new LinkedHashMap<String, ArrayList<Integer>>();
										for (int i = 0; i < geneNameList.size(); i++)
										{
											String snpName = geneNameList.get(i);
											if (!(snpNameToGeneNamePosition.containsKey(snpName)))
											{
												ArrayList<Integer> positionList = new ArrayList<Integer>();
												snpNameToGeneNamePosition.put(snpName, positionList);
											}
											ArrayList<Integer> positionList = snpNameToGeneNamePosition.get(snpName);
											positionList.add(i);
										}
										snpNames.addAll(snpNameToGeneNamePosition.keySet());// insertion order is kept here

										String[] probeNameList = (String[]) snpDesign.getDataPrimitive("ProbeName", chrName, true);
										HashMap<String, List<String>> SampleToAscnGenotype = new HashMap<String, List<String>>();
										for (Map.Entry<String, List<Record>> pair : sampleAndRefId_SNPResultMap.entrySet()) // for each sample
										{
											String sample = pair.getKey();
											List<Record> records_ofTheSample = pair.getValue();
											// Each sample's consensus genotypes for this
											// chromosome come from its own records. A sample whose
											// lookup throws is stored with a null list and later
											// written with default values.
											ConsensusFinder ascnAlgorithm = new ConsensusFinder(sample, records_ofTheSample, ascnAlgo, ascnThreshold);
											List<String> ascnGenotypesChr = null;
											try
											{
												ascnGenotypesChr = ascnAlgorithm.getConsensusGenotype(chrName);
											}
											catch (Exception e)
											{
												objLogger.debug("No ascnGenotypes present for sample " + sample + " for chr " + chrName);
											}
											SampleToAscnGenotype.put(sample, ascnGenotypesChr);
										}
										// snpIndex counts distinct SNP names, not probes. Every
										// probe of one SNP name reads the same genotype; in the
										// example above, positions 0 and 2 both use index 0.
										int snpIndex = 0;
										// Declared per chromosome, so a stop in one chromosome
										// does not affect the next. Once false, it ends this
										// chromosome's remaining rows.
										boolean breakFlag = true;
										for (String snpName : snpNames)
										{
											ArrayList<Integer> positionList = snpNameToGeneNamePosition.get(snpName);
											for (Integer pos : positionList) // for each snp/gene entry
											{
												String probeName = probeNameList[pos];
												// Checked before writing anything for the probe. If
												// any sample has a non-empty list shorter than
												// snpIndex+1, the chromosome stops before a partial
												// row can be written.
												for (String sample : sampleCollectionSet)
												{
													List<String> ascnGenotypes = SampleToAscnGenotype.get(sample);
													if (ascnGenotypes != null && ascnGenotypes.size() != 0 && snpIndex > ascnGenotypes.size() - 1)
														breakFlag = false;
												}
												if (breakFlag == false)
													break;
												// binarySearch returns a usable index only when the
												// reference's SNP_ID list is in natural string
												// order. A negative result keeps both alleles at
												// "N".
												int snpIdIndex = Collections.binarySearch(snpIdArray, snpName);
												String cutAllele = DEFAULT_CUT_UNCUT_ALLELE_VALUE;
												String uncutAllele = DEFAULT_CUT_UNCUT_ALLELE_VALUE;
												if (snpIdIndex > -1)
												{
													cutAllele = cuttedSnpAlleleArray.get(snpIdIndex);
													uncutAllele = uncuttedSnpAlleleArray.get(snpIdIndex);
												}
												dos.writeBytes(probeName + "\t" + snpDesign_Species + "\t" + snpName + "\t" + cutAllele + "\t"
														+ uncutAllele + "\t");

												int refID_index = 0;
												for (String sample : sampleCollectionSet)
												{
													List<String> ascnGenotypes = SampleToAscnGenotype.get(sample);
													// A sample with no genotypes still fills both of its
													// columns with NN and 1, so the row keeps the same
													// column count as the header.
													if (ascnGenotypes == null || ascnGenotypes.size() == 0)// if the ascnGenotypes not present for
																																	// sample
													{
														dos.writeBytes(DEFAULT_GENOTYPE_VALUE + "\t");
														if (refID_index != sampleCollectionSet.size() - 1)
															dos.writeBytes(DEFAULT_DOUBLY_CUT_VALUE + "\t");
														else
															dos.writeBytes(DEFAULT_DOUBLY_CUT_VALUE + "\n");
														refID_index++;
														continue;
													}
													if (snpIndex > ascnGenotypes.size() - 1)
													{
														breakFlag = false;
														break;
													}
													String ascnGenotype = ascnGenotypes.get(snpIndex);
													// Flag is "1" for NN or for a genotype equal to the
													// cut allele twice, otherwise "0". With cut allele
													// A, AA gives 1, AG gives 0, NN gives 1.
													String isDoublyCut = DEFAULT_DOUBLY_CUT_VALUE;
													if (!ascnGenotype.equals(DEFAULT_GENOTYPE_VALUE))
													{
														if (!ascnGenotype.equals(cutAllele + cutAllele))
														{
															isDoublyCut = "0";
														}
													}
													dos.writeBytes(ascnGenotype + "\t");
													if (refID_index != sampleCollectionSet.size() - 1)
														dos.writeBytes(isDoublyCut + "\t");
													else
														dos.writeBytes(isDoublyCut + "\n");
													refID_index++;
												}
												if (breakFlag == false)
													break;

											}
											snpIndex++;
											if (breakFlag == false)
												break;

										}
									}
									else
									{
										objLogger.debug("SNP_IDs are null for design : " + designId + " for chromosome " + chrName);
									}
								}
								// The trailing "#" closes the genotype section. Closing dos first
								// flushes the buffered bytes before the underlying streams close.
								dos.writeBytes("#");
								dos.close();
								bos.close();
								fos.close();
							}
							else
							{
								objLogger.error("There is no probable genotype reference for design : " + designId);
								// A design with no reference aborts the whole loop. Files already
								// written for earlier designs remain, and doJob returns false.
								throw new Exception();
							}
						}
					}
					objLogger.debug(CGHUtil.getDebugMsg(1131, "doJob..."));
					return true;
				}
				catch (Exception e)
				{
					// Closes whatever streams exist so the partial file is released. Execution
					// then falls through to return false.
					try
					{
						if (dos != null)
							dos.close();
						if (bos != null)
							bos.close();
						if (fos != null)
							fos.close();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}
					e.printStackTrace();
					objLogger.error(new CGHException(1000, e));
				}
			}
			else
			{
				objLogger.error("GENERATING_GENOTYPE_MAP is null.");
			}
		}
		else
		{
			objLogger.error("Selected Experiment is null.");
		}
		objLogger.debug(CGHUtil.getDebugMsg(1131, "doJob..."));
		return false;
	}

	/**
	 * Looks through every record whose array id belongs to any sample of the design and keeps the
	 * first reference found. A later, different reference replaces it only when isProbableGenotype
	 * returns true. Returns null when no record matches any array.
	 */
	private GenotypeReference getProbableGenotypeReference(HashMap<String, ArrayList<String>> sample_Arrays)
	{
		GenotypeReference probableGenotypeReference = null;
		Iterator entries = sample_Arrays.entrySet().iterator();
		while (entries.hasNext())
		{
			Entry entry = (Entry) entries.next();
			ArrayList<String> arrays = (ArrayList<String>) entry.getValue();
			for (String array : arrays)
			{
				for (Record record : records)
				{
					if (record.getArrayID().equals(array))
					{
						GenotypeReference genoRef = record.getMicroArray().getGenotypeReference();
						if (probableGenotypeReference == null)
							probableGenotypeReference = genoRef;
						else if (!probableGenotypeReference.getId().equals(genoRef.getId()))
						{
							if (isProbableGenotype(probableGenotypeReference, genoRef))
								probableGenotypeReference = genoRef;
						}
					}
				}
			}
		}
		return probableGenotypeReference;
	}

	private boolean isProbableGenotype(GenotypeReference probableGenotypeReference, GenotypeReference genoRef)
	{
		// Not implemented: the first reference found is always kept.
		return false;
	}

	/**
	 * Maps each sample to the records of its arrays, taking only the first record per array id.
	 * Arrays with no matching record add nothing. For example, arrays [a1, a2] where only a1 has a
	 * record give a one-element list.
	 */
	private HashMap<String, List<Record>> getProbableSNPResult(HashMap<String, ArrayList<String>> sample_Arrays, List<Record> snpResults)
	{
		objLogger.debug(CGHUtil.getDebugMsg(1130, "getProbableSNPResult... "));
		HashMap<String, List<Record>> samplesRecordsMap = new HashMap<String, List<Record>>();

		Iterator entries = sample_Arrays.entrySet().iterator();
		while (entries.hasNext())
		{
			Entry entry = (Entry) entries.next();
			List<Record> samplesRecords = new ArrayList<Record>();
			String sample = (String) entry.getKey();
			ArrayList<String> arrays = (ArrayList<String>) entry.getValue();
			for (int i = 0; i < arrays.size(); i++)
			{
				String array = arrays.get(i);
				yy: for (Record record : snpResults)
				{
					if (record.getArrayID().equals(array))
					{
						samplesRecords.add(record);
						break yy;
					}
				}
			}
			samplesRecordsMap.put(sample, samplesRecords);
		}
		objLogger.debug(CGHUtil.getDebugMsg(1131, "getProbableSNPResult... "));
		return samplesRecordsMap;
	}

	private void writeHeaderInfo(String filePath, Design design, HashMap<String, List<Record>> sampleAndRefId_AscnGenotypeMap) throws Exception
	{
		objLogger.debug(CGHUtil.getDebugMsg(1130, "writeHeaderInfo..."));
		// The file is deleted or pre-created here, but the FileOutputStream opened below truncates
		// or creates it either way. The logged results are informational only.
		File htmlFile = CytoUtil.getCanonicalizedFile(null, filePath, false);
		if (htmlFile.exists())
		{
			boolean result = htmlFile.delete();
			if (!result)
			{
				objLogger.debug("File " + htmlFile.getName() + " is not deleted in writeHeaderInfo() API");
			}
		}
		else
		{
			boolean res = htmlFile.createNewFile();
			if (!res)
			{
				objLogger.debug("New file " + htmlFile.getName() + " is not created in writeHeaderInfo() API");
			}
		}
		fos = new FileOutputStream(htmlFile);
		bos = new BufferedOutputStream(fos);
		dos = new DataOutputStream(bos);

		dos.writeBytes("#" + "REFERENCE SAMPLES\n");
		try
		{
			Set<String> sampleCollectionSet = sampleAndRefId_AscnGenotypeMap.keySet();
			ArrayList<String> header_Values = new ArrayList<String>();
			header_Values.add("REFERENCE_ID");
			header_Values.add("GENDER");
			header_Values.add("COVERED_SNPS");
			header_Values.add("DBSNP_VERSION");
			// When the design has no general info, the counts are derived from the SNP design.
			// Total is the feature count, and replicates are features minus features after
			// replication.
			HashMap<String, String> snpLicInfo = design.getGeneralInfo();
			if (snpLicInfo == null)
			{
				snpLicInfo = new HashMap<String, String>();
				if (design instanceof DesignWrapper)
				{
					SNPDesign snpDesign = ((DesignWrapper) design).getSnpDesign();
					if (snpDesign != null)
					{
						snpLicInfo.put(CGHMessages.getMessage(31596), snpDesign.getNoOfFeatures() + "");
						snpLicInfo.put(CGHMessages.getMessage(31597),
								snpDesign.getNoOfFeatures() - snpDesign.getNoOfFeaturesAfterReplication() + "");
					}
				}
			}

			// Version lookup tries "snpdb", then "annotate_to_snpversion", and falls back to "NA".
			String snpdbVersion = (String) snpLicInfo.get("snpdb");
			String totalolig = (String) snpLicInfo.get(CGHMessages.getMessage(31596));
			String numrep = (String) snpLicInfo.get(CGHMessages.getMessage(31597));

			if (snpdbVersion == null)
			{
				snpdbVersion = (String) snpLicInfo.get("annotate_to_snpversion");
				if (snpdbVersion == null)
				{
					objLogger.error("snpdbVersion is null  for design " + design.getId());
					snpdbVersion = new String("NA");
				}
			}
			String covered_Snps = "NA";
			if (totalolig != null)
			{
				if (numrep != null)
				{
					try
					{
						int num_rep = Integer.valueOf(numrep);
						int total_olig = Integer.valueOf(totalolig);
						// Covered SNPs is total features minus replicates. Totals of 1000 with 50
						// replicates give 950; a non-numeric value leaves "NA".
						int countSNPs = total_olig - num_rep;
						covered_Snps = countSNPs + "";
					}
					catch (NumberFormatException e)
					{
						objLogger.error(e.getMessage());
					}
				}
				else
				{
					objLogger.error("number of snp replicates is null  for design " + design.getId());
				}
			}
			int indx = 0;

			for (String header_Value : header_Values)
			{
				if (indx == header_Values.size() - 1)
					dos.writeBytes(header_Value + "\n");
				else
					dos.writeBytes(header_Value + "\t");
				indx++;
			}
			// Writes one row per sample in the order of this map's key set. Columns follow the
			// header_Values order, and any header without its own branch stays "NA".
			Iterator iterator = sampleCollectionSet.iterator();
			while (iterator.hasNext())
			{
				String sample = (String) iterator.next();
				int indx_header = 0;
				for (String header_Value : header_Values)
				{
					String valuesInfo = "NA";
					if (header_Value.equals("REFERENCE_ID"))
					{
						valuesInfo = sample;
					}
					else if (header_Value.equals("DBSNP_VERSION"))
					{
						valuesInfo = snpdbVersion;
					}
					else if (header_Value.equals("COVERED_SNPS"))
					{
						valuesInfo = covered_Snps;
					}
					else if (header_Value.equals("GENDER"))
					{
						boolean isMale = true;
						// Gender is read from the sample's first record, with Male as the default.
						// A sample without records also defaults to Male.
						if (!sampleAndRefId_AscnGenotypeMap.get(sample).isEmpty() && sampleAndRefId_AscnGenotypeMap.get(sample).get(0) != null)
						{
							IAssigner cnAssigner = sampleAndRefId_AscnGenotypeMap.get(sample).get(0).getCNAssigner();
							if (cnAssigner != null)
								isMale = cnAssigner.getMaleSample();
							else
								objLogger.error("CNAssigner is null. By default the genotype reference sample gender selected is male.");
						}
						else
						{
							objLogger.error("snpResult is null. By default the genotype reference sample gender selected is male.");
						}
						if (isMale)
							valuesInfo = "Male";
						else
							valuesInfo = "Female";
					}
					if (indx_header == header_Values.size() - 1)
						dos.writeBytes(valuesInfo + "\n");
					else
						dos.writeBytes(valuesInfo + "\t");
					indx_header++;
				}
			}
			// The lone "#" line ends the sample section, and doJob's "#REFERENCE GENOTYPES" line
			// follows it.
			dos.writeBytes("#" + "\n");
		}
		catch (IOException e)
		{
			// Closes the streams and rethrows, so doJob's catch handles the failure and returns
			// false.
			objLogger.error(new CGHException(1000, e));
			dos.close();
			bos.close();
			fos.close();
			throw e;
		}
		objLogger.debug(CGHUtil.getDebugMsg(1131, "writeHeaderInfo..."));
	}
}
