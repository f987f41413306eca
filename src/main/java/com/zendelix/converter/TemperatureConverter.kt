package com.zendelix.converter

class TemperatureConverter {
	/**
	 * Converts °Celsius to °Fahrenheit.
	 *
	 * @param celsiusValue °Celsius
	 * @return °Fahrenheit
	 */
	fun celsiusToFahrenheit(celsiusValue: Double): Double {
		// 20 °C gives 20 × 1.8 + 32 = 68 °F.
		return celsiusValue * 1.8 + 32
	}
}
