package ru.jalsanix.app

/** Удаляет найденные в галерее копии ролика, подобранные по имени и размеру. */
internal class DeleteVideoLambda(private val t: ПотокГлавной) {
    /**
     * Copies are matched only by t.имя and t.размерБайт, and the deletion result is returned as
     * is.
     */
    operator fun invoke(): КопииГалереи.Итог =
        КопииГалереи.удалить(t.ctx, КопииГалереи.дляРолика(t.ctx, t.имя, t.размерБайт))
}
