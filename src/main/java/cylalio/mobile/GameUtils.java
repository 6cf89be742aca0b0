package cylalio.mobile;

import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Static helpers only; the private constructor blocks instances. All persistence keeps one record
 * per named store.
 */
public final class GameUtils {
	private static Random random = new Random();

	private GameUtils() {
	}


	/**
	 * Retourne un entier aléatoire entre 0 et n (non compris lui-même).
	 */
	public static int randomInt(int n) {
		// n must not be zero, or the modulo throws ArithmeticException. The modulo comes first, as
		// Math.abs of the lowest int stays negative.
		return Math.abs(random.nextInt() % n);
	}


	/**
	 * Sauvegarde une page du RecordStore.
	 */
	public static boolean saveRecord(String name, byte[] data) {
		RecordStore rs = null;
		try {
			// The store is created if absent. The first save adds record 1 to the new store, and
			// later saves overwrite record 1.
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			return true;
		} catch (Exception ex) {
			// Any failure returns false, including null data; the store is still closed in
			// finally.
			return false;
		} finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception ignore) { }
		}
	}


	/**
	 * Charge une page du RecordStore.
	 */
	public static byte[] loadRecord(String name) {
		byte[] data = null;
		RecordStore rs = null;
		try {
			// A missing store is created empty, so getRecord(1) throws and null is returned.
			rs = RecordStore.openRecordStore(name, true);
			data = rs.getRecord(1);
		} catch (Exception ex) {
		} finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception ignore) { }
		}
		return data;
	}

	
	/**
	 * Charge les propriétés du jeu dans un objet String.
	 */
	public static String loadGameProps() {
		byte[] data = loadRecord("GAMEPROPS");
		// Uses the platform default encoding, the same one getBytes uses in saveGameProps.
		if (data != null) return new String(data);
		return null;
	}


	/**
	 * Sauvegarde les propriétés du jeu contenues dans un objet String.
	 */
	public static void saveGameProps(String props) {
		if (props != null) {
			saveRecord("GAMEPROPS", props.getBytes());
		}
	}	

	
	/**
	 * Retourne une des propriétés du jeu sous la forme d'une chaine.
	 */
	private static String getProp(String props, int id, String def) {
		// props holds entries "[id]=value" back to back, e.g. "[3]=1[7]=0". A value ends at the
		// next '[', so values must not contain '['. For id 7 the value is "0".
		String keyStart = "[" + id + "]=";
		int startIndex = -1;
		if (props == null || (startIndex = props.indexOf(keyStart)) == -1) 
			return def;

		// cherche éventuellement la propriété suivante
		int endIndex = props.indexOf("[", startIndex + 1);

		String str;
		if (endIndex == -1) {
			// propriété non suivie : retourne le reste de la chaine
			str = props.substring(startIndex + keyStart.length());
		} else {
			// propriété suivie : extrait la valeur de la propriété
			str = props.substring(startIndex + keyStart.length(), endIndex);
		}
		return str;
	}
	
	
	/**
	 * Met à jour une des propriétés du jeu à partir d'une chaine.
	 */
	private static String setProp(String props, int id, String param) {
		String keyStart = "[" + id + "]=";
		
		if (props == null) props = "";
		int startIndex = -1;
		
		String newStr;
		
		// An absent key is appended; an existing value is replaced up to the next '['.
		if ((startIndex = props.indexOf(keyStart)) == -1) {
			// ajoute la nouvelle chaine à la fin
			newStr = props + keyStart + param;
		} else {
			// cherche éventuellement la propriété suivante
			int endIndex = props.indexOf("[", startIndex + 1);

			if (endIndex == -1) {
				// propriété non suivie : remplace le reste de la chaine
				newStr = props.substring(0, startIndex) + keyStart + param;
			} else {
				// propriété suivie : remplace le segment
				String strPart1 = keyStart + param;
				String strPart2 = props.substring(endIndex);
				newStr = props.substring(0, startIndex) + strPart1 + strPart2;
			}
		}
		
		return newStr;
	}
	

	/**
	 * Retourne une propriété booléenne du jeu.
	 */
	public static boolean getBoolProp(String props, int id, boolean def) {
		String value = getProp(props, id, null);
		if (value == null) return def;
		// Any non-zero number is true; a non-numeric value throws NumberFormatException.
		return (Integer.parseInt(value) != 0);
	}
	

	/**
	 * Mémorise une propriété booléenne du jeu dans une chaine.
	 */
	public static String setBoolProp(String props, int id, boolean value) {
		return setProp(props, id, value ? "1" : "0");
	}
	
}
