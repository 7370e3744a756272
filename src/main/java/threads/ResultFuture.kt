/*
 * A concrete FutureBase that adds no behaviour of its own.
 */
package threads

import concurrent.FutureBase

class ResultFuture : FutureBase()
