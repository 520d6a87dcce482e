/*
 * Stateless static helpers for string constants, emptiness and number checks, ceiling division,
 * trimming, chunking, de-duplication, array and collection conversion, URL parameter parsing, and
 * quoted comma lists. The de-duplicating helpers use linear contains checks, so their time grows
 * with the square of the input size. They differ in which occurrence they keep and whether they
 * drop nulls or trim.
 */
package cn;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.stream.IntStream;

public class Utils {
	
	public static final String EMPTYSTRING = "";
	public static final String NEWLINE = "\n";
	public static final String TAB = "\t";
	public static final String COMMA = ",";
	public static final String COMMASPACE = ", ";
	public static final String QUOTE = "\"";
	public static final String QUOTE_SINGLE = "'";
	public static final String SEPARATOR = ";";
	public static final String SLASH = " / ";
	public static final String SPACE = " ";
	public static final String STJERNE = "*";
	public static final String ZERO = "0";
	
	public static final String[] EMPTYSTRINGARRAY = new String[0];
	public static final int[] EMPTYINTARRAY = new int[0];
	
	/**
	 * Whitespace-only counts as empty here, unlike the array overload.
	 */
	public static boolean isEmpty(String str) {
		if(str==null || str.trim().length()<=0) return true;
		return false;
	}
	
	/**
	 * True for null, zero length, or when every entry is null or ""; an entry of " " makes it
	 * non-empty.
	 */
	public static boolean isEmpty(String[] strs) {
		if(strs!=null) {
			for(String str : strs) {
				if(str!=null && str.length()>0) return false;
			}
		}
		return true;
	}
	
	public static boolean isEmpty(int[] ints) {
		if(ints!=null && ints.length>0) return false;
		return true;
	}
	
	public static boolean isNumeric(String strNum) {
		if (strNum == null) {
			return false;
		}
		try {
			Double.parseDouble(strNum);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	/**
	 * Parses as a double and truncates toward zero, so "3.9" gives 3 and "-2.5" gives -2.
	 * Non-numeric input throws NumberFormatException.
	 */
	public static int toInteger(String s) {
		return (int) Double.parseDouble(s);
	}
	
	/**
	 * Divides in double and rounds up, e.g. 7/2 = 3.5 gives 4, and -7/2 gives -3. A zero
	 * denominator gives infinity (cast to Integer.MAX_VALUE for a positive numerator), or NaN
	 * (cast to 0) for 0/0.
	 */
	public static int ceilDivider(int numerator,int denominator) {
		double x = numerator;
		double y = denominator;
		double r = x/y;
		return (int) Math.ceil(r);
	}

	/**
	 * The long numerator is converted to double, which loses precision above 2^53.
	 */
	public static long ceilDivider(long numerator,int denominator) {
		double x = numerator;
		double y = denominator;
		double r = x/y;
		return (long) Math.ceil(r);
	}
	
	/**
	 * Returns "" for null or undecodable input, such as a malformed % escape; a '+' decodes to a
	 * space.
	 */
	public static String decodeUrlValue(String value) {
		/*
		 * Example:
		 * 
		 * Module:           // main
		 * Action:           // clone
		 * Items:            // a,b,c,d,e,f€
		 *  
		 * Call:             // /?module=main&action=clone&items=a%2Cb%2Cc%2Cd%2Ce%2Cf%E2%82%AC
		 * items contains:   // a%2Cb%2Cc%2Cd%2Ce%2Cf%E2%82%AC 
		 * Decoded:          // a,b,c,d,e,f€
		 * 
		 */
		if(value!=null) {
			try {
				return URLDecoder.decode(value, StandardCharsets.UTF_8.toString());
			} catch (Exception e) {
				Log.log("Utils decodeUrlValue failed!");
				Log.log("decodeUrlValue: "+value);
				Log.logException(e);
				return "";
			}
		}
		return "";
	}
	
	/**
	 * Strips repeated leading copies, e.g. ltrim(",,a", ",") gives "a". An empty remove never
	 * shortens the string, so the loop does not end.
	 */
	public static String ltrim(String string, String remove) {
		String newString = string; 
		while(newString.contains(remove) && newString.indexOf(remove)==0) {
			newString = newString.substring(remove.length(),newString.length());
		}
		return newString;
	}
	
	public static String rtrim(String string, String remove) {
		String newString = string; 
		// Removes repeated trailing copies, e.g. rtrim("a,b,,",",") gives "a,b". An empty remove
		// never shrinks the string, so the loop does not end.
		while(newString.contains(remove) && newString.lastIndexOf(remove)==newString.length()-remove.length()) {
			newString = newString.substring(0,newString.length()-remove.length());
		}
		return newString;
	}
	
	/**
	 * Splits into consecutive pieces of chunkSize with a shorter last piece. For example, 5
	 * elements with size 2 give [0,1],[2,3],[4], since ceilDivider gives a limit of 3. Empty input
	 * gives no chunks. chunkSize must be positive.
	 */
	public static int[][] chunk(int [] input, int chunkSize) {
	    long limit = ceilDivider((long) input.length,chunkSize);
	    return IntStream.iterate(0, i -> i + chunkSize)
	            .limit(limit)
	            .mapToObj(j -> Arrays.copyOfRange(input, j, j + chunkSize > input.length ? input.length : j + chunkSize))
	            .toArray(int[][]::new);
	}
	
	public static <T> int countUnique(Collection<T> list) {
		return unique(list).size();
	}
	
	/**
	 * Keeps the first occurrence by equals, in input order; a null is kept once.
	 */
	public static <T> Collection<T> unique(Collection<T> list) {
		ArrayList<T> newList = new ArrayList<>();
		for(T element : list) {
			if(!newList.contains(element)) newList.add(element);
		}
		return newList;
	}
	
	/**
	 * Walks backward, so the last occurrence of each element stays and earlier duplicates and all
	 * nulls are removed in place. For example, [a,b,a] becomes [b,a]. newList only tracks what has
	 * been seen.
	 */
	public static <T> void uniquefyArrayList(ArrayList<T> list) {
		ArrayList<T> newList = new ArrayList<>();
		for(int i=list.size()-1;0<=i;i--) {
			T element = list.get(i);
			if(element!=null && !newList.contains(element)) newList.add(element);
			else list.remove(i);
		}
	}
	
	/**
	 * Walking backward reverses the order and drops nulls, e.g. [a,b,a] gives [a,b].
	 */
	public static <T> ArrayList<T> uniqueArrayToArrayList(T [] array) {
		ArrayList<T> newList = new ArrayList<>();
		for(int i=array.length-1;0<=i;i--) {
			T element = array[i];
			if(element!=null && !newList.contains(element)) newList.add(element);
		}
		return newList;
	}
	
	/**
	 * Keeps first occurrences in input order.
	 */
	public static int [] unique(int [] numbers) {
		ArrayList<Integer> myNumbers = new ArrayList<>();
		for(int number : numbers) {
			if(!myNumbers.contains(number)) myNumbers.add(number);
		}
		return myNumbers.stream().mapToInt(i -> i).toArray();
	}
	
	/**
	 * Trims entries, drops null and blank ones, and keeps the first copy of each, e.g. [" a","a
	 * ",""] gives ["a"].
	 */
	public static String[] unique(String [] strings) {
		ArrayList<String> myStrings = new ArrayList<>();
		for(String element : strings) {
			if(element!=null) {
				element=element.trim();
				if(element.length()>0 && !myStrings.contains(element)) {
					boolean exists = false;
					for(String s : myStrings) {
						if(s.contentEquals(element)) {
							exists = true;
						}
					}
					if(!exists) myStrings.add(element);
				}
			}
		}
		return myStrings.toArray(Utils.EMPTYSTRINGARRAY);
	}
	
	/**
	 * The merged array goes through unique(String[]), so the result is trimmed, de-duplicated and
	 * free of nulls and blanks.
	 */
	public static String[] arrayMerge(String [] a1, String [] a2) {
		String[] result = new String[a1.length+a2.length];
		System.arraycopy(a1, 0, result, 0, a1.length);
		System.arraycopy(a2, 0, result, a1.length, a2.length);
		return Utils.unique(result);
	}
	
	/**
	 * Adds to col1 and returns it, so col1 must support add.
	 */
	public static <T> Collection<T> mergeCollections(Collection<T> col1, Collection<T> col2) {
		for(T t : col2) {
			col1.add(t);
		}
		return col1;
	}
	
	
	public static <T> ArrayList<T> addArrayToArrayList(ArrayList<T> arrayList, T[] array) {
		for(T o : array) {
			arrayList.add(o);
		}
		return arrayList;
	}
	
	/**
	 * The whole string is decoded before splitting, so an encoded %26 or %3D inside a value acts
	 * as a separator. For example, "a=1&b=x%3Dy" yields a=1 and b=x. Pairs without '=' are
	 * skipped, and a repeated key keeps its last value.
	 */
	public static HashMap<String, String> getMultiSettingFromUrl(String rawUrlParams) {
		HashMap<String, String> result = new HashMap<>();
		String decoded = Utils.decodeUrlValue(rawUrlParams);
		
		String[] params = decoded.split("&");
		for(String param : params) {
			String[] individual = param.split("=");
			if(individual.length>=2) result.put(individual[0], individual[1]);
		}
		return result;
	}
	
	/**
	 * Uppercases the first character and each one after a space, and lowercases the rest, e.g.
	 * "hELLO wORLD" gives "Hello World".
	 */
	public static String titleCase(String string) {
        StringBuilder builder = new StringBuilder();
        String upperCase = string.toUpperCase();
        String lowerCase = string.toLowerCase();

        for (int i = 0; i < string.length(); i++) {
            if (i == 0) {
                builder.append(upperCase.charAt(i));
           } else if (string.charAt(i - 1) == ' ') {
               builder.append(upperCase.charAt(i));
            } else {
                builder.append(lowerCase.charAt(i));
            }            
        }
        return builder.toString();
	}
	
	public static int[] getIdsFromString(String string) {
		if(string!=null && string.length()>0) {
			String [] sids = string.split(",");
			int [] ids = new int[sids.length];
			int i = 0;
			for(String sid : sids) {
				sid = sid.trim();
				// Entries must be whole int values; a decimal such as "1.5" passes isNumeric and
				// then makes Integer.parseInt throw.
				if(Utils.isNumeric(sid)) {
					ids[i++] = Integer.parseInt(sid);
				}
			}
			// only the filled part, so skipped entries don't add zeros
			return Utils.unique(Arrays.copyOf(ids, i));
		} else {
			return new int[0];
		}
	}
	
	/**
	 * Wraps each entry in single quotes and joins them with commas, e.g. ["a","b"] gives 'a','b'.
	 * A null entry among non-empty ones appears as 'null'.
	 */
	public static String toQuotedString(String[] strings) {
		if(!Utils.isEmpty(strings)) {
			StringBuilder sb = new StringBuilder();
			for(String s : strings) {
				sb.append("'");
				sb.append(s);
				sb.append("'");
				sb.append(",");
			}
			return sb.substring(0, sb.length()-1);
		}
		return EMPTYSTRING;
	}
	
	/**
	 * E.g. [1,2] gives '1','2'; a null or empty array gives "".
	 */
	public static String toQuotedString(int[] ints) {
		if(!Utils.isEmpty(ints)) {
			StringBuilder sb = new StringBuilder();
			for(int i : ints) {
				sb.append("'");
				sb.append(i);
				sb.append("'");
				sb.append(",");
			}
			return sb.substring(0, sb.length()-1);
		}
		return EMPTYSTRING;
	}
	
	public static int[] integerListToIntArray(Collection<Integer> collection) {
		return collection.stream().mapToInt(i -> i).toArray();
	}
	
	public static Collection<Integer> intArrayToIntegerList(int[] intArray) {
		ArrayList<Integer> ai = new ArrayList<>();
		for(int i : intArray) {
			ai.add(i);
		}
		return ai;
	}
	
	/**
	 * Compares by content; a null entry or a null search string throws NullPointerException.
	 */
	public static boolean inArray(String[] stringArray, String string) {
		for(String s : stringArray) {
			if(s.contentEquals(string)) return true;
		}
		return false;
	}
	
	public static boolean inArray(int[] intArray, int integer) {
		for(int i : intArray) {
			if(i==integer) return true;
		}
		return false;
	}
	
	/**
	 * E.g. [1,2,3] gives "1, 2, 3"; a null element throws when unboxed.
	 */
	public static String integerListToString(Collection<Integer> intList) {
		ArrayList<String> strings = new ArrayList<>();
		for(int i : intList) {
			strings.add(""+i);
		}
		return String.join(COMMASPACE, strings.toArray(EMPTYSTRINGARRAY));
	}
}
