#!/usr/bin/env python3
"""Writes the example data folder examples/example_data/ (see examples/README.md).

One CGH + SNP design on Hg19 (copy-number probes and SNP probes on chr1-22, chrX and chrY, a few
replicated probes), one female genotype reference (the reference DNA of every array) and three
samples, each with a planted gain, a loss and a copy-neutral LOH region. Fixed seed: running it
again writes the same files.
"""
import math
import os
import random

rnd = random.Random(20240611)
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "example_data")

DESIGN_ID = "ExampleCGHSNP"
REFERENCE = "RefFemale"
CHROMS = ["chr%d" % i for i in range(1, 23)] + ["chrX", "chrY"]
# Hg19 chromosome lengths and centromeres (UCSC), as in src/main/resources/genome_builds.txt.
LENGTH = [249250621, 243199373, 198022430, 191154276, 180915260, 171115067, 159138663, 146364022,
          141213431, 135534747, 135006516, 133851895, 115169878, 107349540, 102531392, 90354753,
          81195210, 78077248, 59128983, 63025520, 48129895, 51304566, 155270560, 59373566]
CENTROMERE = [(121535434, 124535434), (92326171, 95326171), (90504854, 93504854), (49660117, 52660117),
              (46405641, 49405641), (58830166, 61830166), (58054331, 61054331), (43838887, 46838887),
              (47367679, 50367679), (39254935, 42254935), (51644205, 54644205), (34856694, 37856694),
              (16000000, 19000000), (16000000, 19000000), (17000000, 20000000), (35335801, 38335801),
              (22263006, 25263006), (15460898, 18460898), (24681782, 27681782), (26369569, 29369569),
              (11288129, 14288129), (13000000, 16000000), (58632012, 61632012), (10104553, 13104553)]
# Pseudoautosomal regions of Hg19.
PAR = {"chrX": [(60001, 2699520), (154931044, 155260560)], "chrY": [(10001, 2649520), (59034050, 59363566)]}

# name, sex, planted regions (chromosome, start, stop, copies, LOH)
SAMPLES = [
    ("Sample01", "Male", [("chr8", 100000000, 140000000, 3, False), ("chr5", 5000000, 40000000, 1, False),
                          ("chr11", 56000000, 134000000, 2, True)]),
    ("Sample02", "Female", [("chr1", 150000000, 230000000, 3, False), ("chr13", 30000000, 80000000, 1, False),
                            ("chr17", 26000000, 81000000, 2, True)]),
    ("Sample03", "Female", [("chr12", 1, 133851895, 3, False), ("chr9", 1000000, 30000000, 1, False),
                            ("chr6", 62000000, 170000000, 2, True)]),
]


def positions(chrom_index, n):
    """n sorted probe starts on the chromosome, outside its centromere."""
    length = LENGTH[chrom_index]
    cen = CENTROMERE[chrom_index]
    result = set()
    while len(result) < n:
        p = rnd.randint(10001, length - 100)
        if not cen[0] - 100 <= p <= cen[1]:
            result.add(p)
    return sorted(result)


def pseudoautosomal(chrom, start):
    return int(any(a <= start <= b for a, b in PAR.get(chrom, [])))


def make_design():
    """Design rows: (ProbeName, ProbeType, GeneName, Chromosome, Start, Stop, IsPseudoautosomal, GC 2kb, GC 500bp)."""
    rows = []
    cgh = snp = 0
    for ci, chrom in enumerate(CHROMS):
        n_cgh = 30 if chrom == "chrY" else 100
        n_snp = 12 if chrom == "chrY" else 50
        probes = [("CGH", p) for p in positions(ci, n_cgh)] + [("SNP", p) for p in positions(ci, n_snp)]
        for kind, start in sorted(probes, key=lambda x: x[1]):
            if kind == "CGH":
                cgh += 1
                name, gene = "CGH_%06d" % cgh, ""
            else:
                snp += 1
                name, gene = "SNP_%06d" % snp, "rs%d" % (1000000 + 37 * snp)
            gc2k = min(70.0, max(25.0, rnd.gauss(41, 5)))
            gc500 = min(80.0, max(20.0, gc2k + rnd.gauss(0, 4)))
            row = (name, kind, gene, chrom, start, start + 59, pseudoautosomal(chrom, start), round(gc2k, 1), round(gc500, 1))
            rows.append(row)
            # every 40th copy-number probe is printed twice (a replicate)
            if kind == "CGH" and cgh % 100 == 0:
                rows.append(row)
    return rows


def ref_copies(chrom):
    return 0 if chrom == "chrY" else 2  # the reference DNA is female


def sample_copies(chrom, start, sex, regions):
    for r_chrom, a, b, copies, loh in regions:
        if r_chrom == chrom and a <= start <= b:
            return copies, loh
    if chrom == "chrX":
        return (1 if sex == "Male" else 2), False
    if chrom == "chrY":
        return (1 if sex == "Male" else 0), False
    return 2, False


def genotype(copies, freq_uncut, loh=False):
    """The number of uncut alleles among the copies."""
    if copies == 0:
        return 0
    if loh:
        return copies if rnd.random() < freq_uncut else 0
    return sum(1 for _ in range(copies) if rnd.random() < freq_uncut)


def write(path, lines, end="\n"):
    with open(path, "w", newline="\n") as f:
        f.write("\n".join(lines) + end)


def main():
    os.makedirs(OUT, exist_ok=True)
    design = make_design()
    header = "ProbeName\tProbeType\tGeneName\tChromosome\tStart\tStop\tIsPseudoautosomal\tGCPercent_2kb\tGCPercent_500bp"
    write(os.path.join(OUT, "design_%s.txt" % DESIGN_ID),
          ["#type=design", "#id=" + DESIGN_ID, "#name=Example CGH+SNP design", "#GenomeBuild=Hg19",
           "#annotate_to_snpversion=v141", "#Total SNP Probes=%d" % sum(1 for row in design if row[1] == "SNP"),
           "#Replicated SNP Probes=0", header] + ["\t".join(str(c) for c in row) for row in design])

    # SNP alleles and the reference genotypes, one per SNP
    snps = {}
    for row in design:
        if row[1] == "SNP" and row[2] not in snps:
            cut, uncut = rnd.choice([("A", "G"), ("C", "T"), ("G", "A"), ("T", "C")])
            freq = rnd.uniform(0.25, 0.75)
            n = ref_copies(row[3])
            u = genotype(n, freq)
            gt = "NN" if n == 0 or rnd.random() < 0.02 else uncut * u + cut * (n - u)
            snps[row[2]] = (cut, uncut, freq, gt, u)
    lines = ["#REFERENCE SAMPLES", "REFERENCE_ID\tGENDER\tCOVERED_SNPS\tDBSNP_VERSION",
             "%s\tFemale\t%d\tv141" % (REFERENCE, len(snps)), "#", "#REFERENCE GENOTYPES",
             "PROBE_ID\tSPECIES\tSNP_ID\tCUT_ALLELE\tUNCUT_ALLELE\t%s|GENOTYPE\t%s|IS_DOUBLY_CUT" % (REFERENCE, REFERENCE)]
    seen = set()
    for row in design:
        if row[1] == "SNP" and row[0] not in seen:
            seen.add(row[0])
            cut, uncut, _, gt, _ = snps[row[2]]
            doubly_cut = "1" if gt == "NN" or gt == cut + cut else "0"
            lines.append("\t".join([row[0], "Homo sapiens", row[2], cut, uncut, gt, doubly_cut]))
    # as the program exports it: a lone "#" ends the file
    write(os.path.join(OUT, "GenotypeReference_%s.txt" % REFERENCE), lines + ["#"], end="")

    for name, sex, regions in SAMPLES:
        sample_gt = {}
        lines = []
        diffs = []
        previous = {}
        for row in design:
            probe, kind, gene, chrom, start = row[:5]
            copies, loh = sample_copies(chrom, start, sex, regions)
            if kind == "SNP":
                if gene not in sample_gt:
                    sample_gt[gene] = genotype(copies, snps[gene][2], loh)
                s_amount, r_amount = sample_gt[gene], snps[gene][4]
            else:
                s_amount, r_amount = copies, ref_copies(chrom)
            gc_effect = 0.004 * (row[7] - 41)
            red = 800 * (s_amount + 0.15) * math.exp(rnd.gauss(0, 0.08) + gc_effect)
            green = 800 * (r_amount + 0.15) * math.exp(rnd.gauss(0, 0.08))
            lr = math.log2(red / green)
            if kind == "CGH" and chrom in previous:
                diffs.append(lr - previous[chrom])
            if kind == "CGH":
                previous[chrom] = lr
            error = 0.6 * math.sqrt(1 / red + 1 / green) * 10
            lines.append("%s\t%.4f\t%.4f\t%.1f\t%.1f" % (probe, lr, error, red, green))
        diffs.sort()
        iqr = diffs[3 * len(diffs) // 4] - diffs[len(diffs) // 4]
        head = ["#type=sample", "#name=" + name, "#design=" + DESIGN_ID, "#GenotypeReference=" + REFERENCE,
                "#Sex=" + sex, "#Polarity=1", "#Red Sample=" + name, "#Green Sample=" + REFERENCE,
                "#DerivativeOfLogRatioSD=%.4f" % (iqr / 1.349 / math.sqrt(2)),
                "ProbeName\tLogRatio\tLogRatioError\trProcessedSignal\tgProcessedSignal"]
        write(os.path.join(OUT, "sample_%s.txt" % name), head + lines)


if __name__ == "__main__":
    main()
