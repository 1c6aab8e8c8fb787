/*
 * The three states of a load: pending, finished with data, or failed.
 */
package world.respect.datalayer

sealed class DataLoadState<T>

class LoadingState<T> : DataLoadState<T>()

data class DataReadyState<T>(val data: T) : DataLoadState<T>()

data class DataErrorState<T>(val error: Throwable) : DataLoadState<T>()
