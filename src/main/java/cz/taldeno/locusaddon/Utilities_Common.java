package cz.taldeno.locusaddon;

/**
 * Every method here routes on the same database codes, 1 for TaldeNo and 2 for GSAK, to the
 * matching utility class. Supporting another database means adding a case to each switch below, or
 * calls with the new code will throw.
 */
public class Utilities_Common {

	/**
	 * Convert cache size from database to Locus representation
	 * @param databaseType 1 = TaldeNo, 2 = GSAK
	 * @param sizeString
	 * @return
	 * @throws Exception 
	 */
	public static int convertCacheSize(int databaseType, String sizeString) throws Exception
	{
		switch (databaseType)
		{
			case 1: return Utilities_TaldeNo.convertCacheSize(sizeString);
			case 2: return Utilities_GSAK.convertCacheSize(sizeString);

			// Unknown codes throw a checked Exception instead of falling back to a default value,
			// so no result is invented for an unrecognised database. Callers must catch or declare
			// it.
			default: throw new Exception("Incorrect database type");
		}
	} // convertCacheSize
	
	
	/**
	 * Convert cache type from database to Locus representation
	 * @param databaseType 1 = TaldeNo, 2 = GSAK
	 * @param typeString
	 * @return
	 * @throws Exception 
	 */
	public static int convertCacheType(int databaseType, String typeString) throws Exception
	{
		switch (databaseType)
		{
			case 1: return Utilities_TaldeNo.convertCacheType(typeString);
			case 2: return Utilities_GSAK.convertCacheType(typeString);

			default: throw new Exception("Incorrect database type");
		}
	} // convertCacheType
	
	
	/**
	 * Check, if geocache is available
	 * @param databaseType 1 = TaldeNo, 2 = GSAK
	 * @param availableString
	 * @return
	 * @throws Exception 
	 */
	public static boolean isAvailable(int databaseType, String availableString) throws Exception
	{
		switch (databaseType)
		{
			case 1: return Utilities_TaldeNo.isAvailable(availableString);
			case 2: return Utilities_GSAK.isAvailable(availableString);

			default: throw new Exception("Incorrect database type");
		}
	} // isAvailable
	
	
	/**
	 * Check, if geocache is archived
	 * @param databaseType 1 = TaldeNo, 2 = GSAK
	 * @param availableString
	 * @return
	 * @throws Exception 
	 */
	public static boolean isArchived(int databaseType, String availableString) throws Exception
	{
		// Takes the same availableString as isAvailable and passes it on unchanged.
		switch (databaseType)
		{
			case 1: return Utilities_TaldeNo.isArchived(availableString);
			case 2: return Utilities_GSAK.isArchived(availableString);

			default: throw new Exception("Incorrect database type");
		}
	} // isArchived
	
	
	/**
	 * Function to check if geocache is found
	 * @param databaseType 1 = TaldeNo, 2 = GSAK
	 * @param cacheDatabaseId
	 * @return true = found, false = not found
	 * @throws Exception 
	 */
	public static boolean isFound(int databaseType, Integer cacheDatabaseId) throws Exception
	{
		switch (databaseType)
		{
			case 1: return Utilities_TaldeNo.isFound(cacheDatabaseId);
			case 2: return Utilities_GSAK.isFound(cacheDatabaseId);

			default: throw new Exception("Incorrect database type");
		}
	} // isFound
	

	/**
	 * Convert waypoint type
	 * @param databaseType 1 = TaldeNo, 2 = GSAK
	 * @param wpTypeSymbolic
	 * @return
	 * @throws Exception 
	 */
	public static String convertWaypointType(int databaseType, String wpTypeSymbolic) throws Exception
	{
		switch (databaseType)
		{
			case 1: return Utilities_TaldeNo.convertWaypointType(wpTypeSymbolic);
			case 2: return Utilities_GSAK.convertWaypointType(wpTypeSymbolic);

			default: throw new Exception("Incorrect database type");
		}
	} // convertWaypointType
	
}
