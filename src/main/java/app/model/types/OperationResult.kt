/*
 * Three operation outcomes, identified only by name and declaration order.
 */
package app.model.types

enum class OperationResult {
    SUCCESS,
    FAILED,
    CANCEL
}
