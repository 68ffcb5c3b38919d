/*
 * Holds two integer mode codes that can be read anywhere but assigned only inside this object.
 */
package e.j.q.codes

object ModeCodes {

    var codeOne: Int = 1
        private set

    var codeTwo: Int = 2
        private set

}
