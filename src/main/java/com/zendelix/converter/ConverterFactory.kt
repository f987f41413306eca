package com.zendelix.converter

/**
 * Every getter builds a new converter on each access, so callers never share state between calls;
 * holding the returned instance avoids repeated allocation.
 */
object ConverterFactory {
	/**
	 * Returns a distance converter.
	 *
	 * @return Distance converter
	 */
	@JvmStatic
	val lengthConverter: LengthConverter
		get() = LengthConverter()

	/**
	 * Returns an area converter.
	 *
	 * @return Area converter
	 */
	@JvmStatic
	val areaConverter: AreaConverter
		get() = AreaConverter()


	/**
	 * Returns a duration converter.
	 *
	 * @return Duration converter
	 */
	@JvmStatic
	val durationConverter: DurationConverter
		get() = DurationConverter()


	/**
	 * Returns a speed converter.
	 *
	 * @return Speed converter
	 */
	@JvmStatic
	val speedConverter: SpeedConverter
		get() = SpeedConverter()


	/**
	 * Returns a temperature converter.
	 *
	 * @return Temperature converter
	 */
	@JvmStatic
	val temperatureConverter: TemperatureConverter
		get() = TemperatureConverter()


	/**
	 * Returns a data size converter.
	 *
	 * @return Data size converter
	 */
	@JvmStatic
	val dataSizeConverter: DataSizeConverter
		get() = DataSizeConverter()
}
