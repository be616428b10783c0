/*
 * Carries a nullable anchor list and an optional skill tag map together.
 */
package vchat.common.entity

data class McnRec(var list: List<AnchorResponse>?, var skill_tag_map: Map<String, String>? = null)
