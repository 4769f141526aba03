// Stand-in for androidx.core's PathParser: turns SVG path data (the `d` attribute) into a Path.
// Commands M L H V C S Q T Z, absolute (upper case) and relative (lower case), with implicit
// repeats of the last command; numbers may run together ("1-2.5.5" is 1, -2.5, .5).
package androidx.core.graphics

import android.graphics.Path

object PathParser {
  @JvmStatic
  fun createPathFromPathData(pathData: String): Path {
    val path = Path()
    var x = 0f
    var y = 0f
    var startX = 0f
    var startY = 0f
    // Second control point of the last curve, for the reflected control of S and T.
    var ctrlX = 0f
    var ctrlY = 0f
    var last = ' '
    var i = 0
    val n = pathData.length

    fun skipSeparators() {
      while (i < n && (pathData[i].isWhitespace() || pathData[i] == ',')) i++
    }

    fun number(): Float {
      skipSeparators()
      val start = i
      if (i < n && (pathData[i] == '-' || pathData[i] == '+')) i++
      var dot = false
      while (i < n) {
        val c = pathData[i]
        if (c.isDigit()) {
          i++
        } else if (c == '.' && !dot) {
          dot = true
          i++
        } else if ((c == 'e' || c == 'E') && i + 1 < n) {
          i++
          if (pathData[i] == '-' || pathData[i] == '+') i++
        } else {
          break
        }
      }
      require(i > start) { "Expected a number at $start in \"$pathData\"" }
      return pathData.substring(start, i).toFloat()
    }

    fun hasNumber(): Boolean {
      skipSeparators()
      return i < n && (pathData[i].isDigit() || pathData[i] in "-+.")
    }

    skipSeparators()
    while (i < n) {
      var cmd = pathData[i]
      if (cmd.isLetter()) {
        i++
      } else {
        // Numbers without a letter repeat the last command; after a move they are line segments.
        require(last != ' ') { "Path data must start with a command: \"$pathData\"" }
        cmd = when (last) { 'M' -> 'L'; 'm' -> 'l'; else -> last }
      }
      val rel = cmd.isLowerCase()
      val ox = if (rel) x else 0f
      val oy = if (rel) y else 0f
      when (cmd.uppercaseChar()) {
        'M' -> {
          x = ox + number(); y = oy + number()
          path.moveTo(x, y)
          startX = x; startY = y
          ctrlX = x; ctrlY = y
        }
        'L' -> {
          x = ox + number(); y = oy + number()
          path.lineTo(x, y)
          ctrlX = x; ctrlY = y
        }
        'H' -> {
          x = ox + number()
          path.lineTo(x, y)
          ctrlX = x; ctrlY = y
        }
        'V' -> {
          y = oy + number()
          path.lineTo(x, y)
          ctrlX = x; ctrlY = y
        }
        'C', 'S' -> {
          val smooth = cmd.uppercaseChar() == 'S'
          val x1 = if (smooth) { if (last.uppercaseChar() in "CS") 2 * x - ctrlX else x } else ox + number()
          val y1 = if (smooth) { if (last.uppercaseChar() in "CS") 2 * y - ctrlY else y } else oy + number()
          val x2 = ox + number(); val y2 = oy + number()
          x = ox + number(); y = oy + number()
          path.cubicTo(x1, y1, x2, y2, x, y)
          ctrlX = x2; ctrlY = y2
        }
        'Q', 'T' -> {
          val smooth = cmd.uppercaseChar() == 'T'
          val x1 = if (smooth) { if (last.uppercaseChar() in "QT") 2 * x - ctrlX else x } else ox + number()
          val y1 = if (smooth) { if (last.uppercaseChar() in "QT") 2 * y - ctrlY else y } else oy + number()
          x = ox + number(); y = oy + number()
          path.quadTo(x1, y1, x, y)
          ctrlX = x1; ctrlY = y1
        }
        'Z' -> {
          path.close()
          x = startX; y = startY
          ctrlX = x; ctrlY = y
        }
        else -> throw IllegalArgumentException("Unsupported path command '$cmd' in \"$pathData\"")
      }
      last = cmd
      if (cmd.uppercaseChar() == 'Z' && hasNumber()) {
        throw IllegalArgumentException("Numbers after Z in \"$pathData\"")
      }
      skipSeparators()
    }
    return path
  }
}
