/*
 * Checks that ConfigFactory.create returns a new object on every call, with each one holding the
 * same config instance. The PerfConfig overrides do nothing, so only object identity is checked.
 */
package config

import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test

class ConfigFactoryTest {
  @Test fun eachCreateGivesANewSessionBoundToTheConfig() {
    val config = object : PerfConfig() {
      override fun apply(options: PerfOptions) = Unit
      override fun setScale(level: Float) = Unit
    }
    val first = ConfigFactory.create(config)
    val second = ConfigFactory.create(config)
    assertNotSame(first, second)
    assertSame(config, first.config)
    assertSame(config, second.config)
  }
}
