package com.dalvavo.plugin.models

import kotlinx.serialization.Serializable

/**
 * ConstraintProperty モデル
 * 
 * ConstraintProperty要素の情報
 */
@Serializable
data class ConstraintProperty(
    val name: String,
    val target: String,           // 接続先の名前
    val targetId: String,
    val navigability: String,
    val isComposite: Boolean,     // 合成（ダイヤモンド）
    val isAggregate: Boolean,     // 集約（白ダイヤモンド）
    val multiplicity: String,     // 多重度
    val associationName: String   // 対応するAssociation名
)
