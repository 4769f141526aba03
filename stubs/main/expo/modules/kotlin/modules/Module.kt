// Stand-in for Expo's module API: Module and the ModuleDefinition DSL. A definition keeps each
// function's parameter types, so the host converts JavaScript values (numbers arrive as Double,
// objects as maps) to them; a trailing Promise parameter receives the call's promise.
package expo.modules.kotlin.modules

import android.os.Handler
import android.os.Looper
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = emptyMap<String, Any?>()) {
    appContext.host.emit(definitionName, name, body)
  }

  internal var definitionName: String = javaClass.simpleName
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).let { builder ->
    definitionName = builder.name
    ModuleDefinitionData(builder.name, builder.functions, builder.events, builder.listeners, builder.views)
  }

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, FunctionDefinition>,
  val events: List<String>,
  val listeners: Map<String, List<() -> Unit>>,
  val views: List<ViewDefinitionBuilder<*>>,
) {
  fun run(event: String) = listeners[event].orEmpty().forEach { it() }
}

class FunctionDefinition(val name: String, val types: List<KType>, val body: (Array<Any?>) -> Any?) {
  var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues): FunctionDefinition = apply { this.queue = queue }

  /** Calls the body with [args] converted to its parameter types; the outcome settles [promise]. */
  fun call(args: List<Any?>, promise: Promise) {
    val run = Runnable {
      try {
        val takesPromise = types.lastOrNull()?.classifier == Promise::class
        val values = types.mapIndexed { i, type ->
          if (takesPromise && i == types.lastIndex) promise else convert(args.getOrNull(i), type)
        }
        val result = body(values.toTypedArray())
        if (!takesPromise) promise.resolve(result.takeUnless { it == Unit })
      } catch (e: CodedException) {
        promise.reject(e)
      } catch (e: Exception) {
        promise.reject("ERR_UNEXPECTED", e.toString(), e)
      }
    }
    if (queue == Queues.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
      Handler(Looper.getMainLooper()).post(run)
    } else {
      run.run()
    }
  }

  companion object {
    fun convert(value: Any?, type: KType): Any? {
      if (value == null) {
        if (type.isMarkedNullable) return null
        throw CodedException("ERR_ARGUMENT_CAST", "Argument of type $type cannot be null", null)
      }
      // Only the four numeric kinds are converted, and any other value passes through as it came;
      // Expo's converters also build lists, records and enums and reject a value of the wrong
      // type.
      return when (type.classifier) {
        Int::class -> (value as Number).toInt()
        Long::class -> (value as Number).toLong()
        Double::class -> (value as Number).toDouble()
        Float::class -> (value as Number).toFloat()
        else -> value
      }
    }
  }
}

open class ObjectDefinitionBuilder {
  val functions = LinkedHashMap<String, FunctionDefinition>()
  val events = mutableListOf<String>()

  fun Events(vararg names: String) {
    events += names
  }

  fun define(name: String, types: List<KType>, body: (Array<Any?>) -> Any?): FunctionDefinition =
    FunctionDefinition(name, types, body).also { functions[name] = it }

  /**
   * This is registered just like AsyncFunction, so its result settles a promise, unlike Expo,
   * where Function returns to JavaScript synchronously.
   */
  @JvmName("FunctionWithoutArgs")
  fun Function(name: String, body: () -> Any?) = define(name, emptyList()) { body() }

  @JvmName("AsyncFunctionWithoutArgs")
  fun AsyncFunction(name: String, body: () -> Any?) = define(name, emptyList()) { body() }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) =
    define(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?) =
    define(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> Any?,
  ) = define(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  /**
   * The overloads stop at four parameters, while Expo's AsyncFunction takes more.
   */
  inline fun <reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> Any?,
  ) = define(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }
}

class ModuleDefinitionBuilder : ObjectDefinitionBuilder() {
  var name = ""
  val listeners = LinkedHashMap<String, MutableList<() -> Unit>>()
  val views = mutableListOf<ViewDefinitionBuilder<*>>()

  fun Name(name: String) {
    this.name = name
  }

  private fun on(event: String, body: () -> Unit) {
    listeners.getOrPut(event) { mutableListOf() } += body
  }

  fun OnCreate(body: () -> Unit) = on(CREATE, body)

  fun OnModuleCreate(body: () -> Unit) = on(CREATE, body)

  fun OnDestroy(body: () -> Unit) = on(DESTROY, body)

  fun OnStartObserving(body: () -> Unit) = on(START_OBSERVING, body)

  fun OnActivityEntersBackground(body: () -> Unit) = on(ACTIVITY_BACKGROUND, body)

  fun OnActivityDestroys(body: () -> Unit) = on(ACTIVITY_DESTROYS, body)

  fun <T : View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    views += ViewDefinitionBuilder(viewClass).apply(block)
  }

  companion object {
    const val CREATE = "create"
    const val DESTROY = "destroy"
    const val START_OBSERVING = "startObserving"
    const val ACTIVITY_BACKGROUND = "activityEntersBackground"
    const val ACTIVITY_DESTROYS = "activityDestroys"
  }
}

/** A module's view: its props, and functions that take the view as their first argument. */
class ViewDefinitionBuilder<T : View>(val viewClass: KClass<T>) : ObjectDefinitionBuilder() {
  val props = LinkedHashMap<String, FunctionDefinition>()
  var usesCSSProps = false

  inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    props[name] = FunctionDefinition(name, listOf(typeOf<Any>(), typeOf<P>())) { body(it[0] as T, it[1] as P) }
  }
}
