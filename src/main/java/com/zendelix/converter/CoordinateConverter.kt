package com.zendelix.converter

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.ParseException
import kotlin.math.pow
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate

object CoordinateConverter {
	/**
	 * Reprojects a coordinate.
	 *
	 * @param source Source
	 * @param sourceProjection Source projection
	 * @param targetProjection Target projection
	 * @return Reprojected coordinate
	 */
	@JvmStatic
	fun reproject(source: ProjCoordinate, sourceProjection: String, targetProjection: String): ProjCoordinate {
		val ctf = CoordinateTransformFactory()
		val csf = CRSFactory()
		val sourceCrs = csf.createFromName(sourceProjection)
		// UTM is specified by zone: project to WGS 84 first to find the zone, then create a UTM CRS for that zone.
		val targetCrs = if (targetProjection == "UTM") {
			// The zone is derived from the WGS 84 position, so this recursive call must target a
			// fixed code and never "UTM", or it would not terminate.
			val wgs84 = reproject(source, sourceProjection, "EPSG:4326")
			// The coordinate holds longitude in c and latitude in d, so d is passed as the
			// latitude argument.
			val zone = getUtmZone(wgs84.y, wgs84.x)
			// The zone comes from the source point, so a point near a zone edge is projected into
			// the zone that contains it, not a neighbouring one.
			csf.createFromParameters("utm", "+proj=utm +zone=$zone")
		} else {
			csf.createFromName(targetProjection)
		}
		val transform = ctf.createTransform(sourceCrs, targetCrs)
		val result = ProjCoordinate()
		transform.transform(source, result)
		return result
	}

	/**
	 * Converts between latitude/longitude and other coordinate formats.
	 *
	 * @param latitudeDegrees   latitude
	 * @param longitudeDegrees  longitude
	 * @param targetProjection  target coordinate system
	 */
	fun wgs84ToProjection(
		latitudeDegrees: Double,
		longitudeDegrees: Double,
		targetProjection: String,
	): ProjCoordinate {
		// The coordinate is built as (longitude, latitude), the x/y order the other methods read
		// back from c and d.
		return reproject(ProjCoordinate(longitudeDegrees, latitudeDegrees), "EPSG:4326", targetProjection)
	}

	/**
	 * Reprojects a coordinate to UTM.
	 *
	 * @param source Source
	 * @param sourceProjection Source projection
	 * @param utmZone UTM zone
	 * @return UTM coordinate
	 */
	@JvmStatic
	fun toUtm(source: ProjCoordinate?, sourceProjection: String?, utmZone: Int): ProjCoordinate {
		val ctf = CoordinateTransformFactory()
		val csf = CRSFactory()
		val sourceCrs = csf.createFromName(sourceProjection)
		// The zone is taken as given and never checked against the point, so a wrong zone yields
		// valid-looking but shifted numbers.
		val targetCrs = csf.createFromParameters("utm", "+proj=utm +zone=$utmZone")
		val transform = ctf.createTransform(sourceCrs, targetCrs)
		val result = ProjCoordinate()
		transform.transform(source, result)
		return result
	}

	/**
	 * Reprojects a UTM coordinate.
	 *
	 * @param utmCoordinates coordinate in UTM
	 * @param utmZone UTM zone
	 * @param targetProjection Target projection
	 * @return Reprojected coordinate.
	 */
	@JvmStatic
	fun fromUtm(utmCoordinates: ProjCoordinate?, utmZone: Int, targetProjection: String?): ProjCoordinate {
		val ctf = CoordinateTransformFactory()
		val csf = CRSFactory()
		val utmCrs = csf.createFromParameters("utm", "+proj=utm +zone=$utmZone")
		val targetCrs = csf.createFromName(targetProjection)
		val transform = ctf.createTransform(utmCrs, targetCrs)
		val result = ProjCoordinate()
		transform.transform(utmCoordinates, result)
		return result
	}

	/**
	 * Returns the UTM zone of a latitude/longitude coordinate. Returns an UTM zone between 1 and 60.
	 * There are no checks for off-limits values for latitude/longitude.
	 *
	 * @param latitude Latitude
	 * @param longitude Longitude
	 * @return UTM zone
	 */
	@JvmStatic
	fun getUtmZone(latitude: Double, longitude: Double): Int {
		// Zones are 6° wide starting at 180°W: longitude 7.5 gives floor(187.5 / 6) + 1 = 32.
		// Longitude exactly 180 gives 61, outside 1 to 60.
		var utmZone = Math.floor((180.0 + longitude) / 6.0).toInt() + 1
		// Special cases between 56°N and 64°N
		if (latitude >= 56.0 && latitude < 64.0 && longitude >= 3.0 && longitude < 12.0) {
			// This check uses no upper bound on the zone and must run before the polar block,
			// which can override it only above 72°N.
			utmZone = 32
		}
		// Special cases between 72°N and 84°N
		if (latitude >= 72.0 && latitude < 84.0) {
			// Longitudes outside 0 to 42 keep the computed zone.
			if (longitude >= 0.0 && longitude < 9.0) {
				utmZone = 31
			} else if (longitude >= 9.0 && longitude < 21.0) {
				utmZone = 33
			} else if (longitude >= 21.0 && longitude < 33.0) {
				utmZone = 35
			} else if (longitude >= 33.0 && longitude < 42.0) {
				utmZone = 37
			}
		}
		return utmZone
	}

	/**
	 * Returns the UTM band letter of a latitude/longitude coordinate. Returns a band letter between "C" and "X",
	 * without the letters "I" and "O", or "Z".
	 * There are no checks for off-limits values for latitude/longitude.
	 *
	 * @param latitude  latitude
	 * @return utm band
	 */
	@JvmStatic
	fun getUtmBand(latitude: Double): String {
		// Each branch yields a character code: 78 is 'N' and 77 is 'M', so 'I' and 'O' are
		// skipped. Latitudes above 84 fall into the else branch and give 'Z', as do those south of
		// 80°S.
		val band = when {
			84 >= latitude && latitude >= 72 -> 88  // X
			72 > latitude && latitude >= 64 -> 87  // W
			64 > latitude && latitude >= 56 -> 86  // V
			56 > latitude && latitude >= 48 -> 85  // U
			48 > latitude && latitude >= 40 -> 84  // T
			40 > latitude && latitude >= 32 -> 83  // S
			32 > latitude && latitude >= 24 -> 82  // R
			24 > latitude && latitude >= 16 -> 81  // Q
			16 > latitude && latitude >= 8 -> 80  // P
			8 > latitude && latitude >= 0 -> 78  // N
			0 > latitude && latitude >= -8 -> 77  // M
			-8 > latitude && latitude >= -16 -> 76  // L
			-16 > latitude && latitude >= -24 -> 75  // K
			-24 > latitude && latitude >= -32 -> 74  // J
			-32 > latitude && latitude >= -40 -> 72  // H
			-40 > latitude && latitude >= -48 -> 71  // G
			-48 > latitude && latitude >= -56 -> 70  // F
			-56 > latitude && latitude >= -64 -> 69  // E
			-64 > latitude && latitude >= -72 -> 68  // D
			-72 > latitude && latitude >= -80 -> 67  // C
			// No more band letters south of -80°
			else -> 90 // Z
		}
		// The code is turned into a one-letter string; %c uses no locale, so the output does not
		// vary with region settings.
		return String.format("%c", band.toChar())
	}

	/**
	 * Returns a grid reference string: the two 100,000 m grid square letters followed by
	 * the 5-digit easting and the 5-digit northing.
	 *
	 * @param enCoordinate easting/northing coordinate
	 */
	@JvmStatic
	fun toMgrs(enCoordinate: ProjCoordinate): String {
		// Easting and northing are truncated toward zero, so fractional metres are dropped rather
		// than rounded.
		val easting = enCoordinate.x.toInt()
		val northing = enCoordinate.y.toInt()
		val mgrs = StringBuilder()
		// The 100.000 meter grid square letters
		mgrs.append(getGridSquareLetters(easting, northing))
		mgrs.append(' ')
		// The 5-digit easting
		appendPadded(mgrs, easting, 5)
		mgrs.append(" ")
		// The 5-digit northing
		appendPadded(mgrs, northing, 5)
		return mgrs.toString()
	}

	/**
	 * Converts a latitude/longitude coordinate into a British Grid reference string (EPSG:27700).
	 *
	 * No checks for off-limits values for latitude/longitude.
	 *
	 * @param latitudeDegrees  latitude
	 * @param longitudeDegrees longitude
	 */
	fun toBritishGrid(latitudeDegrees: Double, longitudeDegrees: Double): String {
		// The reprojected British Grid metres feed the letter scheme in getGridSquareLetters,
		// whose offsets put the grid origin at the letter pair that starts it.
		return toMgrs(reproject(ProjCoordinate(longitudeDegrees, latitudeDegrees), "EPSG:4326", "EPSG:27700"))
	}

	/**
	 * Formats easting and northing with ' as thousands separator, e.g. "2'600'000E 1'200'000N".
	 */
	@JvmStatic
	fun formatEastingNorthing(enCoordinate: ProjCoordinate): String {
		// Decimal symbols follow the default locale; only the grouping separator is replaced.
		val df = DecimalFormatSymbols.getInstance()
		df.groupingSeparator = '\''
		// Fractional metres are dropped by this pattern, which has no fraction digits; 2600000.7
		// rounds to "2'600'001".
		val formatter = DecimalFormat("#,###,###", df)
		return "${formatter.format(enCoordinate.x)}E ${formatter.format(enCoordinate.y)}N"
	}

	/**
	 * Converts a latitude/longitude coordinate into a Swiss grid reference string (LV95, EPSG:2056).
	 *
	 * No checks for off-limits values for latitude/longitude.
	 *
	 * @param latitudeDegrees  latitude
	 * @param longitudeDegrees longitude
	 */
	fun toSwissGrid(latitudeDegrees: Double, longitudeDegrees: Double): String {
		return formatEastingNorthing(
			reproject(ProjCoordinate(longitudeDegrees, latitudeDegrees), "EPSG:4326", "EPSG:2056")
		)
	}

	@JvmStatic
	fun formatUtm(utmCoordinate: ProjCoordinate, utmZone: Int, utmBand: String?): String {
		val result = StringBuilder()
		result.append(utmZone)
		if (utmBand != null) {
			result.append(utmBand)
		}
		result.append(" ")
		// Easting is written as a truncated integer with no padding.
		appendCoordinate(result, utmCoordinate.x, false)
		result.append(" ")
		appendCoordinate(result, utmCoordinate.y, true)
		return result.toString()
	}

	private fun appendCoordinate(strBuilder: StringBuilder, d: Double, isNorthing: Boolean) {
		var x = d
		// A negative northing is shifted by 10,000,000 m, so −1000.0 becomes 9999000.
		if (isNorthing && x < 0) {
			// South of the equator the false northing is added
			x += 10000000.0
		}
		strBuilder.append(x.toInt())
	}

	private fun getGridSquareLetters(easting: Int, northing: Int): String {

		// Shifting by 1,000,000 m east and 500,000 m north keeps the values positive so integer
		// division and remainder pick the right square.
		val m = 1000000
		val n = 500000

		val shiftedEasting = easting + m
		val shiftedNorthing = northing + n

		// 500 km square; the letter 'I' is skipped
		var vIndex = (5 - shiftedNorthing / n) * 5 + shiftedEasting / n - 5
		if (vIndex > 7) {
			vIndex++
		}
		var letPref = 'A' + vIndex

		// 100 km square within it; the letter 'I' is skipped
		var sIndex = (4 - shiftedNorthing % n / 100000) * 5 + shiftedEasting % n / 100000
		if (sIndex > 7) {
			sIndex++
		}
		var letSuff = 'A' + sIndex

		// Indices are checked after the 'I' skip, so an index of 25 still maps to 'Z'.
		if (vIndex < 0 || vIndex > 25 || sIndex < 0 || sIndex > 25) {
			// Outside the grid
			letSuff = ' '
			letPref = ' '
		}
		return charArrayOf(letPref, letSuff).concatToString()
	}

	private fun appendPadded(strBuilder: StringBuilder, integer: Int, digits: Int) {
		// The formatter is built per call and follows the default locale's digits.
		val nf: NumberFormat = NumberFormat.getInstance()
		nf.isGroupingUsed = false
		nf.isParseIntegerOnly = true
		nf.minimumIntegerDigits = digits
		nf.maximumIntegerDigits = digits
		strBuilder.append(nf.format(integer))
	}

	/**
	 * Parses a grid reference made of two 100,000 m grid square letters, an easting and a northing
	 * of at most 5 digits each.
	 *
	 * @param gridSquare 100.000 meter grid square encoded with 2 letters.
	 * @param easting easting
	 * @param northing northing
	 * @return coordinate, or null if the input is missing or invalid
	 */
	@JvmStatic
	fun parseMgrs(gridSquare: String?, easting: String?, northing: String?): ProjCoordinate? {

		if (gridSquare == null || easting == null || northing == null) {
			return null
		}

		val parseMgrsEasting   = easting.trim { it <= ' ' }
		val parseMgrsNorthing  = northing.trim { it <= ' ' }
		// Characters up to and including space are trimmed, which removes ASCII control characters
		// as well as blanks.
		val parseMgrsGridPart3 = gridSquare.trim { it <= ' ' }

		if (parseMgrsGridPart3.length != 2) {
			return null
		}

		// Empty easting or northing passes this check but fails to parse below and returns null.
		if ((parseMgrsEasting.length > 5) || (parseMgrsNorthing.length > 5)) {
			return null
		}

		val tempParsedUtmCoordinates = ProjCoordinate()

		try {
			// Parsing follows the default locale and stops at the first character it cannot read,
			// so "12a" parses as 12.
			val nf: NumberFormat = DecimalFormat.getInstance()
			tempParsedUtmCoordinates.x = nf.parse(parseMgrsEasting)?.toDouble() ?: return null
			tempParsedUtmCoordinates.y = nf.parse(parseMgrsNorthing)?.toDouble() ?: return null
			// This evaluates to 1, so parsed digits are taken as whole metres with no scaling for
			// shorter inputs.
			val scale = 10.0.pow(5 - 5).toInt()

			if (parseMgrsGridPart3.length == 2) {
				// The letter 'I' is never used as a grid square letter
				var firstIndex = parseMgrsGridPart3[0].code - 65 // subtract 'A'
				if (firstIndex > 7) {
					firstIndex--
				}
				var secondIndex = parseMgrsGridPart3[1].code - 65 // subtract 'A'
				if (secondIndex > 7) {
					secondIndex--
				}
				if (firstIndex >= 0 && firstIndex < 25 && secondIndex >= 0 && secondIndex < 25) {
					// This reverses getGridSquareLetters: "SK" gives firstIndex 17 and secondIndex
					// 9, so easting offset 400000 and northing offset 300000.
					val eastingOffset = (firstIndex % 5 - 2) * 500000 + secondIndex % 5 * 100000
					val northingOffset = (3 - firstIndex / 5) * 500000 + (4 - secondIndex / 5) * 100000
					tempParsedUtmCoordinates.x = tempParsedUtmCoordinates.x * scale + eastingOffset
					tempParsedUtmCoordinates.y = tempParsedUtmCoordinates.y * scale + northingOffset
					return tempParsedUtmCoordinates
				}
			}
			return null
		} catch (e: ParseException) {
			return null
		}
	}

	/**
	 * Builds a Swiss LV95 coordinate from kilometre and metre parts.
	 * Each part is zero-padded to 3 digits; the easting gets a leading '2', the northing a leading '1'.
	 *
	 * @param eastingKiloMeters        easting in kilometres
	 * @param eastingRemainingMeters   easting in meters
	 * @param northingKiloMeters       northing in kilometres
	 * @param northingRemainingMeters  northing in meters
	 */
	@JvmStatic
	fun parseSwissGrid(
		eastingKiloMeters: String?,
		eastingRemainingMeters: String?,
		northingKiloMeters: String?,
		northingRemainingMeters: String?,
	): ProjCoordinate? {

		if (eastingKiloMeters      == null || eastingRemainingMeters  == null ||
			northingKiloMeters     == null || northingRemainingMeters == null
		) {
			return null
		}

		var tempParsedUtmCoordinates: ProjCoordinate
		return try {
			// Values above 999 keep all their digits, which makes the result longer than seven
			// digits; negative values keep their minus sign after the leading digit, which then
			// fails to parse and returns null.
			val parseSwissGridEasting1  = String.format("%03d", eastingKiloMeters .toInt())
			val parseSwissGridEasting2  = String.format("%03d", eastingRemainingMeters.toInt())

			// LV95 eastings start with 2, northings with 1
			val parseSwissGridEastingLV95 = "2$parseSwissGridEasting1$parseSwissGridEasting2"

			val parseSwissGridNorthing1 = String.format("%03d", northingKiloMeters.toInt())
			val parseSwissGridNorthing2 = String.format("%03d", northingRemainingMeters.toInt())
			val parseSwissGridNorthingLV95 = "1$parseSwissGridNorthing1$parseSwissGridNorthing2"

			tempParsedUtmCoordinates = ProjCoordinate()
			tempParsedUtmCoordinates.x = parseSwissGridEastingLV95.toDouble()
			tempParsedUtmCoordinates.y = parseSwissGridNorthingLV95.toDouble()
			tempParsedUtmCoordinates
		} catch (e: NumberFormatException) {
			// Null if the string does not contain a parsable integer.
			null
		}
	}

	@JvmStatic
	fun parseEastingNorthing(easting: String, northing: String): ProjCoordinate {
		val vCoordinate = ProjCoordinate()
		// Throws NumberFormatException on text that is not a number; nothing is caught here.
		vCoordinate.x = easting.toDouble()
		vCoordinate.y = northing.toDouble()
		return vCoordinate
	}

	@JvmStatic
	fun parseUtmZone(zone: String): Int {
		// All non-digits are removed, so "32U" gives 32; input without digits throws
		// NumberFormatException.
		return zone.replace("\\D+".toRegex(), "").toInt()
	}

	private fun dmsToDecimal(dms: List<Double>): Double {
		var sign = 1.0
		// The sign comes from the degrees only, so minutes and seconds follow it; −0 degrees
		// counts as positive, placing a point with 0° in the wrong hemisphere.
		if (0 > dms[0].compareTo(0.0)) {
			sign = -1.0
		}
		return dms[0] + sign * (dms[1] / 60.0) + sign * (dms[2] / 3600.0)
	}

	fun fromDms(latitude: List<Double>, longitude: List<Double>): ProjCoordinate {
		// Latitude and longitude each need at least three entries: degrees, minutes, seconds.
		return ProjCoordinate(dmsToDecimal(longitude), dmsToDecimal(latitude))
	}
}
