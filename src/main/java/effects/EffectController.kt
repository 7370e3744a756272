/*
 * Holds one Animator, exposed as the effect property.
 */
package effects

import android.animation.Animator

class EffectController(val effect: Animator)
