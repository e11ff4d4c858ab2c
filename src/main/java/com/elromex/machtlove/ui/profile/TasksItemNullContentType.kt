package com.elromex.machtlove.ui.profile

// Tipo de conteúdo padrão dos itens da lista de tarefas: sempre nulo.
private object TasksItemNullContentType : (Any?) -> Nothing? {
    /**
     * Any item yields null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
