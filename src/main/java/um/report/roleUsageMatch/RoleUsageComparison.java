/*
 * Supplies two comparators that order role names by looking them up in two maps the caller owns,
 * one of extra counts and one of percentages. A key missing from either map counts as 0. The two
 * comparators differ only in which value decides first and which breaks ties.
 */
package um.report.roleUsageMatch;

import java.util.Comparator;
import java.util.HashMap;

class RoleUsageComparison {



	// Custom comparator to compare element X to Y by number of extra entries and, in case that is the same, by percentage of covered transactions (highest first)
		static class CompareByExtra implements Comparator  < String > {

			private final HashMap <String, Integer> extraMap;
			private final HashMap <String, Double> percentageMap;

			public CompareByExtra (HashMap <String, Integer> extraMap, HashMap <String, Double> percentageMap) {
				this.extraMap = extraMap;
				this.percentageMap = percentageMap;
			}

			/**
			 * Fewer extras sort first. On a tie, the negated percentage comparison puts the higher
			 * percentage first. Example: A and B both have 2 extras, A has 80.0 and B has 50.0, so
			 * A comes before B.
			 */
			public int compare (String key1, String key2) {

				Integer extra1 = extraMap.getOrDefault(key1, 0);
				Integer extra2 = extraMap.getOrDefault(key2, 0);

					Double percentage1 = percentageMap.getOrDefault(key1, 0.0);
					Double percentage2 = percentageMap.getOrDefault(key2, 0.0);

					if (extra1.compareTo(extra2) == 0) {
						return -percentage1.compareTo(percentage2);
					}
					else {
					return extra1.compareTo(extra2);
				}
			}
		}

		static class CompareByPercentage implements Comparator  < String > {

			private final HashMap <String, Integer> extraMap;
			private final HashMap <String, Double> percentageMap;

			public CompareByPercentage(HashMap <String, Integer> extraMap, HashMap <String, Double> percentageMap) {
				this.extraMap = extraMap;
				this.percentageMap = percentageMap;
			}

		public int compare (String key1, String key2) {

			Integer extra1 = extraMap.getOrDefault(key1, 0);
			Integer extra2 = extraMap.getOrDefault(key2, 0);

			Double percentage1 = percentageMap.getOrDefault(key1, 0.0);
			Double percentage2 = percentageMap.getOrDefault(key2, 0.0);

			// A higher percentage sorts first. Equal percentages fall back to fewer extras first.
			// Example: both roles have 50.0, with 3 and 1 extras, so the role with 1 extra comes
			// first.
			if (percentage1.compareTo(percentage2) == 0) {
				return extra1.compareTo(extra2);
			}
			else {
				return -percentage1.compareTo(percentage2);
			}
			}
		}
}
