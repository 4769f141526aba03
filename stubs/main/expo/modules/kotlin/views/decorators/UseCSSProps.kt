// Stand-in for Expo's UseCSSProps: style props are applied by React, so the host has nothing to add.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinitionBuilder

fun ViewDefinitionBuilder<*>.UseCSSProps() {
  usesCSSProps = true
}
