/*
 * Stand-in for the C99 linear text segmentation library (uk.ac.man.cs.choif.nlp.seg.linear.C99),
 * which no registry serves. Written from the published description of the algorithm (Choi, 2000,
 * "Advances in domain independent linear text segmentation"): sentences become word-count
 * vectors, leaving out punctuation and common English stop words (stemming is left to the
 * caller), their cosine similarities are replaced by local ranks within a mask, and divisive
 * clustering splits the text where the inside density of the segments grows most. With
 * numberOfSegments -1 the splits are kept up to the last one whose density gain exceeds the
 * gains' mean plus 1.2 standard deviations.
 */
package uk.ac.man.cs.choif.nlp.seg.linear;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.ac.man.cs.choif.extend.Debugx;

public class C99 {

  /** Common English words that say nothing of a sentence's topic. */
  static final Set<String> STOP_WORDS = Set.of("a", "about", "after", "all", "also", "an", "and", "any", "are",
      "as", "at", "be", "been", "before", "but", "by", "can", "could", "did", "do", "does", "for", "from", "had",
      "has", "have", "he", "her", "him", "his", "how", "i", "if", "in", "into", "is", "it", "its", "may", "me",
      "more", "most", "my", "no", "not", "of", "on", "one", "or", "our", "out", "over", "said", "she", "should",
      "so", "some", "than", "that", "the", "their", "them", "then", "there", "these", "they", "this", "those",
      "to", "up", "us", "was", "we", "were", "what", "when", "where", "which", "while", "who", "will", "with",
      "would", "you", "your");

  /**
   * Groups the sentences (each an array of words), in order, into consecutive segments.
   *
   * @param numberOfSegments the number of segments, or -1 to choose it automatically
   * @param rankingMaskSize the side of the (odd) square mask over which similarities are ranked
   */
  public static String[][][] segment(String[][] sentences, int numberOfSegments, int rankingMaskSize) {
    int n = sentences.length;
    double[][] prefix = prefixSums(rank(similarities(sentences), rankingMaskSize / 2));

    // Divisive clustering: boundaries[k] is the first sentence of segment k.
    List<Integer> boundaries = new ArrayList<Integer>();
    boundaries.add(0);
    List<List<Integer>> history = new ArrayList<List<Integer>>();
    List<Double> densities = new ArrayList<Double>();
    // Inside density is the rank sum of the segments' diagonal blocks over their total area; a
    // split changes only the block it cuts, so each candidate is scored from the running totals.
    double sum = block(prefix, 0, n), area = (double) n * n;
    history.add(new ArrayList<Integer>(boundaries));
    densities.add(sum / area);
    int wanted = numberOfSegments == -1 ? n : Math.min(numberOfSegments, n);
    while (boundaries.size() < wanted) {
      int best = -1;
      double bestSum = 0, bestArea = 0, bestDensity = Double.NEGATIVE_INFINITY;
      for (int k = 0; k < boundaries.size(); k++) {
        int start = boundaries.get(k), end = k + 1 < boundaries.size() ? boundaries.get(k + 1) : n;
        for (int split = start + 1; split < end; split++) {
          double newSum = sum - block(prefix, start, end) + block(prefix, start, split) + block(prefix, split, end);
          double newArea = area - square(end - start) + square(split - start) + square(end - split);
          if (newSum / newArea > bestDensity) {
            bestDensity = newSum / newArea;
            bestSum = newSum;
            bestArea = newArea;
            best = split;
          }
        }
      }
      boundaries.add(best);
      Collections.sort(boundaries);
      sum = bestSum;
      area = bestArea;
      history.add(new ArrayList<Integer>(boundaries));
      densities.add(bestDensity);
    }

    List<Integer> chosen = boundaries;
    if (numberOfSegments == -1) chosen = history.get(automaticStep(densities));
    Debugx.output.println("C99: " + chosen.size() + " segments, boundaries " + chosen);

    String[][][] segments = new String[chosen.size()][][];
    for (int k = 0; k < chosen.size(); k++) {
      int start = chosen.get(k), end = k + 1 < chosen.size() ? chosen.get(k + 1) : n;
      segments[k] = new String[end - start][];
      System.arraycopy(sentences, start, segments[k], 0, end - start);
    }
    return segments;
  }

  /**
   * Cosine similarity of the sentences' lower-cased word counts (null words, words with no letter
   * or digit and stop words skipped).
   */
  static double[][] similarities(String[][] sentences) {
    int n = sentences.length;
    List<Map<String, Integer>> counts = new ArrayList<Map<String, Integer>>();
    for (String[] sentence : sentences) {
      Map<String, Integer> count = new HashMap<String, Integer>();
      for (String word : sentence)
        if (word != null && word.codePoints().anyMatch(Character::isLetterOrDigit)
            && !STOP_WORDS.contains(word.toLowerCase()))
          count.merge(word.toLowerCase(), 1, Integer::sum);
      counts.add(count);
    }
    double[][] sim = new double[n][n];
    for (int i = 0; i < n; i++)
      for (int j = 0; j < n; j++) {
        double dot = 0, a = 0, b = 0;
        for (Map.Entry<String, Integer> e : counts.get(i).entrySet()) {
          Integer other = counts.get(j).get(e.getKey());
          if (other != null) dot += e.getValue() * other;
          a += e.getValue() * e.getValue();
        }
        for (int c : counts.get(j).values()) b += c * c;
        sim[i][j] = a == 0 || b == 0 ? 0 : dot / Math.sqrt(a * b);
      }
    return sim;
  }

  /** Each value's rank among its neighbours within radius r: the share of them that are smaller. */
  static double[][] rank(double[][] sim, int r) {
    int n = sim.length;
    double[][] rank = new double[n][n];
    for (int i = 0; i < n; i++)
      for (int j = 0; j < n; j++) {
        int smaller = 0, examined = 0;
        for (int x = Math.max(0, i - r); x <= Math.min(n - 1, i + r); x++)
          for (int y = Math.max(0, j - r); y <= Math.min(n - 1, j + r); y++) {
            if (x == i && y == j) continue;
            examined++;
            if (sim[x][y] < sim[i][j]) smaller++;
          }
        rank[i][j] = examined == 0 ? 0 : (double) smaller / examined;
      }
    return rank;
  }

  /** prefix[i][j] is the sum of rank[0..i-1][0..j-1]. */
  static double[][] prefixSums(double[][] rank) {
    int n = rank.length;
    double[][] prefix = new double[n + 1][n + 1];
    for (int i = 0; i < n; i++)
      for (int j = 0; j < n; j++)
        prefix[i + 1][j + 1] = rank[i][j] + prefix[i][j + 1] + prefix[i + 1][j] - prefix[i][j];
    return prefix;
  }

  /** The rank sum of the diagonal block of sentences start..end-1. */
  static double block(double[][] prefix, int start, int end) {
    return prefix[end][end] - prefix[start][end] - prefix[end][start] + prefix[start][start];
  }

  static double square(int size) {
    return (double) size * size;
  }

  /**
   * The step at which to stop: splits are kept up to the last one whose density gain is above the
   * gains' mean plus 1.2 standard deviations.
   */
  static int automaticStep(List<Double> densities) {
    int steps = densities.size() - 1;
    if (steps < 1) return 0;
    double[] gradient = new double[steps];
    double mean = 0;
    for (int k = 0; k < steps; k++) {
      gradient[k] = densities.get(k + 1) - densities.get(k);
      mean += gradient[k] / steps;
    }
    double variance = 0;
    for (double g : gradient) variance += (g - mean) * (g - mean) / steps;
    double threshold = mean + 1.2 * Math.sqrt(variance);
    int step = 0;
    for (int k = 0; k < steps; k++)
      if (gradient[k] > threshold) step = k + 1;
    return step;
  }
}
