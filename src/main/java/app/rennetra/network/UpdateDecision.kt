/*
 * Three outcomes: no update, outside the rollout, or update.
 */
package app.rennetra.network

enum class UpdateDecision { NONE, NOT_IN_ROLLOUT, UPDATE }
